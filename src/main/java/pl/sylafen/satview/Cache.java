package pl.sylafen.satview;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cache folder. Layer images are stored under names that start with the upper-case hex CRC of
 * their source URL, followed by the frame date (yyyyMMddHHmm) unless the layer is static. The
 * config, favourites, location and log files live here too and are never cleared.
 */
public class Cache {
    private static final List<String> KEEP = Arrays.asList("images.json", "favs.json", "last.location", "satview.log");
    private static final Pattern DATE = Pattern.compile("\\d{12}");

    private String path;

    public Cache(String folder) {
        this.path = folder;
        new File(folder).mkdirs();
    }

    public String GetCachePath() {
        return this.path;
    }

    /**
     * True when a finished image downloaded from url is in the cache.
     */
    public boolean checkFileExists(String url) {
        String crc = Long.toHexString(ImageSets.GetChecksum(url)).toUpperCase();
        File[] files = new File(this.path).listFiles();
        if (files == null) return false;
        for (File f : files) {
            String name = f.getName();
            if (name.split("[_.]")[0].equals(crc) && !name.endsWith(".tmp")) return true;
        }
        return false;
    }

    /**
     * Deletes the image files of frames dated before the given yyyyMMddHHmm date, or every image
     * file when before is null.
     */
    public void clearCache(String before) {
        File[] files = new File(this.path).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (KEEP.contains(f.getName())) continue;
            Matcher m = DATE.matcher(f.getName());
            if (before == null || (m.find() && m.group().compareTo(before) < 0)) {
                f.delete();
            }
        }
    }
}
