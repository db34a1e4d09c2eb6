/*
 * Converts bytes to Base64 text and back using the 64-character alphabet in baseSting[0]. encode
 * packs every 3 bytes into a 24-bit value and emits four 6-bit alphabet indices, with no '='
 * padding for a short tail. Decoding pads the text, skips whitespace and turns each 4-character
 * group back into up to three bytes.
 */
package com.dalvatro.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * description：Base64
 */

public class Base64 {
    static String[] baseSting = {
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    };
    //编码
    public static String encode(byte[] b) {
        StringBuffer sb = encode(b, 0, b.length, null);
        return sb.toString();
    }

    public static StringBuffer encode(byte[] from, int pos, int leng, StringBuffer to) {
        char[] base64set = baseSting[0].toCharArray();
        if (to == null) {
            to = new StringBuffer(from.length * 3 / 2);
        }
        int c;
        // Only whole 3-byte groups are handled here. For example, bytes 0x4D 0x61 0x6E form
        // 0x4D616E, which splits into indices 19, 22, 5 and 46, giving "TWFu".
        for (c = pos; c <= pos + leng - 3; c += 3) {
            int tripet = (((from[c]) & 0xff) << 16) | (((from[c + 1]) & 0xff) << 8) | ((from[c + 2]) & 0xff);
            to.append(base64set[(tripet >> 18) & 0x3F]);
            to.append(base64set[(tripet >> 12) & 0x3F]);
            to.append(base64set[(tripet >> 6) & 0x3F]);
            to.append(base64set[(tripet) & 0x3F]);
        }
        // Two leftover bytes give three characters and one leftover byte gives two. A length that
        // is a multiple of three leaves c at pos + leng, so nothing more is added.
        if (c == (pos + leng) - 2) {
            int tripet = (((from[c]) & 0xff) << 16) | (((from[c + 1]) & 0xff) << 8);
            to.append(base64set[(tripet >> 18) & 0x3F]);
            to.append(base64set[(tripet >> 12) & 0x3F]);
            to.append(base64set[(tripet >> 6) & 0x3F]);
        } else {
            if (c == (pos + leng) - 1) {
                int tripet = ((from[c]) & 0xff) << 16;
                to.append(base64set[(tripet >> 18) & 0x3F]);
                to.append(base64set[(tripet >> 12) & 0x3F]);
            }
        }
        return to;
    }

    //解码
    public static int decode(char i, int num) {
        char[] base64set = baseSting[num].toCharArray();
        // Padding and any character not found in the alphabet both map to 0.
        if (i == '=') {
            return 0;
        }
        for (int k = 0; k < 64; k++) {
            if (base64set[k] == i) {
                return k;
            }
        }
        return 0;
    }

    public static byte[] decode(String value) {//解码
        if(value==null)
        {
            return null;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] outbyt=null;
        // If decoding throws, the trace is printed and null is returned, the same result as for
        // null input.
        try {
            decode(value, bo);
            outbyt=bo.toByteArray();
            bo.close();
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            try{
                bo.close();
            }catch (IOException io){
            io.printStackTrace();
            }
        }
        return outbyt;
    }

    public static void decode(String text, ByteArrayOutputStream out) {
        int pos;
        int len = text.length();
        int i = text.length() % 4;
        if (i > 0) {
            i = 4 - i;
        }
        // The text is padded to a multiple of 4, but len keeps the original length. The loop
        // therefore stops at the real end, while a final partial group reads the added '='
        // characters.
        while (i > 0) {
            text = text + "=";
            i--;
        }
        pos = 0;
        while (true) {
            // Control characters and spaces before a group are skipped.
            if (pos < len && text.charAt(pos) <= 0x20) {
                pos++;
                continue;
            }
            if (pos == len)
                break;
            int tri = (decode(text.charAt(pos), 0) << 18)
                    + (decode(text.charAt(pos + 1), 0) << 12)
                    + (decode(text.charAt(pos + 2), 0) << 6)
                    + (decode(text.charAt(pos + 3), 0));
            out.write((tri >> 16) & 255);
            // An '=' in the third position means the group holds only one byte; an '=' in the
            // fourth position means it holds two.
            if (text.charAt(pos + 2) == '=')
                break;
            out.write((tri >> 8) & 255);
            if (text.charAt(pos + 3) == '=')
                break;
            out.write(tri & 255);
            pos += 4;
        }
    }

    public static boolean needBase64(String name) {
        for (int i = 0; i < name.length(); i++) {
            // Because & binds tighter than ||, this is true for any character other than '-', an
            // ASCII letter or a digit. An empty name returns false.
            if ((name.charAt(i) != '-') && (name.charAt(i) > 'z' || name.charAt(i) < 'a' & name.charAt(i) > 'Z' || name.charAt(i) < 'A' & name.charAt(i) > '9' || name.charAt(i) < '0')) {
                return true;
            }
        }
        return false;
    }
}
