/*
 * Writes a plain-text log file named satview.log in a given directory, one timestamped line per
 * write call. Construction creates the directory, deletes any earlier log and starts a new file
 * with a welcome line. Each instance therefore begins with a fresh history, and later writes
 * append to it.
 */
package pl.sylafen.satview;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Wlog {

    private String path;
    private String log_name;

    public Wlog(String path) {
        this.path = path;
        new File(this.path).mkdirs();
        this.log_name = "/satview.log";
        this.create();
    }

    private boolean create() {
        File f = new File(this.path + this.log_name);
        if (f.exists())
            f.delete();
        try {
            boolean created = f.createNewFile();
            this.write("SATVIEW_LOG: Welcome", false);
            return created;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean write(String text, boolean user) {
        File f = new File(this.path + this.log_name);
        // write never creates the file. If it was removed after construction, lines are dropped
        // and false is returned.
        if (!f.exists())
            return false;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(this.path + this.log_name), true);
            // The three spaces keep lines not tagged [U] aligned with the tagged ones.
            String str_log_prefix = user ? "[U]" : "   ";
            String log = String.format("[%s] %s %s\n", new SimpleDateFormat("yyyyMMdd:HHmmss.SSS").format(new Date()), str_log_prefix, text);
            fos.write(log.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
