package com.milato.hihz.utils;

import java.util.Locale;

public class Utils {
    /** A file size for the lists: "512 B", "1.50 KB", "3.25 MB", "1.00 GB". */
    public static String getFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", size, units[unit]);
    }
}
