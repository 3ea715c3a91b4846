package vn.galnodex.ntvgosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.app.MyApplication;

public class LaunchTest extends AppTest {

    @Test
    public void splashLoadsConfigAndOpensMain() {
        MainActivity main = launchMain();
        assertNotNull(main);
        assertEquals("https://go.broadcaster.example/api/", MyApplication.getInstance().getToken());
    }
}
