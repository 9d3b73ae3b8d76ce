package mixpart;

import com.evdavan.aio.App;
import com.evdavan.aio.bean.MixPartEntity;
import com.evdavan.control.play.Mp3Paths;

import java.util.List;

/**
 * Prepares the mix parts for the editor.
 */
public class StubUtil {

    /**
     * Marks as downloaded each part whose audio file ("name.mp3" in the mix folder, the file
     * MixPlayerUtils plays) is already on the device; the others keep what the server or the
     * database said. Returns the same list.
     */
    public static List<MixPartEntity> prepareParts(List<MixPartEntity> parts) {
        for (MixPartEntity part : parts) {
            if (Mp3Paths.mixFileExists(App.context, part.getName() + ".mp3")) {
                part.setDownload(true);
            }
        }
        return parts;
    }
}
