// Stand-in for the platform's masking of logged text: keeps the first and last reserveLength
// characters and masks the rest with '*'.
package kd.bos.util;

public class MaskUtil {

    public static String maskJsonString(String text, int reserveLength) {
        if (text.length() <= reserveLength * 2) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text);
        for (int i = reserveLength; i < text.length() - reserveLength; i++) {
            sb.setCharAt(i, '*');
        }
        return sb.toString();
    }
}
