import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Capture and upload (issue 7): photos, videos and files from the home menu reach the stub server.
 */
public class UploadTest {

    static Phone home() {
        Phone phone = Phone.start(false);
        phone.waitFor("EulaForm");
        phone.command("Accept");
        phone.waitFor("MainMenu");
        return phone;
    }

    @Test
    public void withoutCaptureSupportTheCameraEntriesShowTheirMessages() {
        System.setProperty("supports.video.capture", "false");
        try {
            Phone phone = home();
            phone.select("#2002");
            phone.waitFor("#2040");
            phone.select("#2011");
            phone.waitFor("#2078");
            phone = home();
            phone.select("#2002");
            phone.waitFor("#2040");
            phone.select("#2012");
            phone.waitFor("#2079");
        } finally {
            System.setProperty("supports.video.capture", "true");
        }
    }
}
