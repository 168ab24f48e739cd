package si.melnerix.eurolink.e.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerTestTest {
    @Test
    public void energyRecordKeepsBothEnergyDirections() {
        PowerTest test = new PowerTest(new String[] {"F", "57", "2", "0", "1200", "350", "20", "01:30:00"});
        assertEquals("350Wh", test.values.get("Ep+"));
        assertEquals("20Wh", test.values.get("Ep-"));
        assertEquals("1200W", test.values.get("Pt"));
    }
}
