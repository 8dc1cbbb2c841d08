package com.ld.order;

import android.os.Bundle;

import com.ld.order.data.UserSession;
import com.ld.order.data.model.User;

/**
 * The base fragment class to support user session.
 *
 */
public abstract class UserFragment extends BaseFragment {

    /**
     * Current user, or null when no one is logged in.
     */
    protected User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieve current user information
        UserSession session = UserSession.getInstance();
        // Read once at creation; a later login or logout does not update this field.
        user = session.getUser();

        // Subclasses that return false from requiresLogin run with a null user.
        if (user == null && requiresLogin()) {

            // If no valid user, return to the "Main".
            returnToMain();

        }

    }

    protected boolean requiresLogin() {
        return true;
    }

}
