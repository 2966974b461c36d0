package pl.sylafen.satview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import pl.sylafen.satview.activities.ACT_ImageView;
import pl.sylafen.satview.activities.ACT_StartupView;

/**
 * Test helper doing the host's part: the network the device has, the launcher's start, and the
 * passing of time on the main looper while downloads run on real threads.
 */
public class AppDriver {

    public static SatViewApp app() {
        return (SatViewApp) RuntimeEnvironment.getApplication();
    }

    /** Leaves one connected network of the given type ("WIFI" or "MOBILE"), or none for null. */
    public static void connect(String typeName) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        if (typeName == null) return;
        int type = typeName.equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(type + 1), info);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper in steps while background threads work, until done or 30 s. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (done.getAsBoolean()) return true;
            idle(50);
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Starts the splash as the launcher does and returns the main screen it opens. */
    public static ACT_ImageView startMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ACT_StartupView splash = Robolectric.buildActivity(ACT_StartupView.class, launch).setup().get();
        idle(600);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(ACT_ImageView.class, next).setup().get();
    }

    /** A 64x48 PNG, its top half of one colour and its bottom half of another. */
    public static byte[] png(int top, int bottom) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) b.setPixel(x, y, y < 24 ? top : bottom);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
