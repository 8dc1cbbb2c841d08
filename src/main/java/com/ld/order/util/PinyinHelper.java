/*
 * Converts Chinese text to pinyin using one shared pinyin4j output format: lower case, no tone
 * marks, and ü written as v. getInstance lazily builds the single instance under a lock. toPinyin
 * then walks the text one char at a time, appending the library's first reading where there is one
 * and the char itself otherwise.
 */
package com.ld.order.util;

import com.ld.order.log.Logger;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese text into toneless lower-case pinyin with pinyin4j.
 */
public class PinyinHelper {

    private static final Logger logger = Logger.forClass(PinyinHelper.class);

    private static PinyinHelper instance;

    /**
     * Built once in the constructor and reused by every toPinyin call.
     */
    private final HanyuPinyinOutputFormat format;

    private PinyinHelper() {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Synchronized so two threads can't each create an instance.
     */
    public static synchronized PinyinHelper getInstance() {
        if (instance == null) {
            instance = new PinyinHelper();
        }
        return instance;
    }

    /**
     * Each Chinese character becomes its first reading and other characters are kept, e.g.
     * "申通E物流" gives "shentongEwuliu" and "*顺丰" gives "*shunfeng".
     */
    public String toPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        // A null text throws NullPointerException here. An empty text gives an empty string.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] readings = null;
            try {
                readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                logger.warn("bad pinyin format. err={}", e.toString());
            }
            if (readings != null && readings.length > 0) {
                // A character with several readings contributes only the first one the library
                // returns.
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
