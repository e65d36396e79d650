/*
 * Writes per-test copies of the server data, with chosen lines swapped in, and formats dates the
 * way the app's date list and ids show them.
 */
package com.lorvavik.huibo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The stand-in servers' data (stubs/data) with some of its lines replaced, and the dates the app shows. */
final class Data {
    /**
     * Offers version 1.0, the installed one, so a launch on this data shows no upgrade dialog.
     */
    static final String NO_OFFER = "version|com.lorvavik.huibo|1.0|huibo-1.1.apk|";

    static Path with(String... lines) throws IOException {
        Path stubs = Paths.get("stubs/data");
        // Every call gets a fresh temporary folder with the picture and the package beside
        // huibo.txt, so tests never share edited data.
        Path dir = Files.createTempDirectory("huibo");
        Files.copy(stubs.resolve("splash.png"), dir.resolve("splash.png"));
        Files.copy(stubs.resolve("huibo-1.1.apk"), dir.resolve("huibo-1.1.apk"));
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(stubs.resolve("huibo.txt"))) {
            for (String r : lines) {
                // A replacement takes the place of each line that starts with its own key up to
                // and including the first '|'. For example "loadpic|0|splash.png" replaces the
                // line beginning "loadpic|". When two replacements share a key, the later one
                // wins.
                line = line.startsWith(r.substring(0, r.indexOf('|') + 1)) ? r : line;
            }
            out.add(line);
        }
        return Files.write(dir.resolve("huibo.txt"), out);
    }

    /** "12月9日 星期三" for today less daysBack. */
    static String date(int daysBack) {
        LocalDate d = LocalDate.now().minusDays(daysBack);
        return d.getMonthValue() + "月" + d.getDayOfMonth() + "日 " + week(d);
    }

    static String week(LocalDate d) {
        // getDayOfWeek runs from 1 for Monday to 7 for Sunday. % 7 turns Sunday into 0, the first
        // character, and Monday into 1.
        return "星期" + "日一二三四五六".charAt(d.getDayOfWeek().getValue() % 7);
    }

    static String val(int daysBack) {
        // The ISO date with its dashes removed gives yyyyMMdd digits, the form the tests look for
        // in programme ids and date= parameters.
        return LocalDate.now().minusDays(daysBack).toString().replace("-", "");
    }
}
