/*
 * Declares a checked exception with only the implicit no-argument constructor.
 */
package com.ld.order.exception;

public class OrderException extends Exception {

}
