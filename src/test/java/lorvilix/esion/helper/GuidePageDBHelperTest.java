/*
 * Inserts guide rows of types 4 and 5, updates type 4, and expects getTypeAndStats as type.stats
 * entries each ending in '/' ("4.300/5.200/"), with type 5's file names left untouched.
 */
package lorvilix.esion.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuidePageDBHelperTest {

	@Test
	public void updateChangesOnlyItsTypesRow() {
		GuidePageDBHelper db = new GuidePageDBHelper(RuntimeEnvironment.getApplication());
		db.insert("4", "a.png", "100", "http://eap.vendor.example/files/guide4.zip");
		db.insert("5", "b.png", "200", "http://eap.vendor.example/files/guide5.zip");
		db.update("4", "c.png/d.png", "300", "http://eap.vendor.example/files/guide4.zip");
		assertEquals("4.300/5.200/", db.getTypeAndStats());
		assertEquals("b.png", db.getFileNames("5")[0]);
		db.close();
	}
}
