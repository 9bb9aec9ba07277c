/*
 * Checks by reflection over R's nested classes that every field name the packaged resources also
 * know resolves to the same id there, and that the id maps back to that exact name. Names the
 * package lacks are skipped, and more than 100 must be checked, so a lookup that finds nothing
 * cannot pass.
 */
package com.veldevo.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Every resource the package holds under one of R.java's names sits at R.java's id (public.xml pins).
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void packagedResourcesHaveRJavaIds() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = "com.veldevo.mahjong";
		int present = 0;
		for(Class<?> type : R.class.getDeclaredClasses()) {
			for(Field f : type.getDeclaredFields()) {
				int id = f.getInt(null);
				int found = res.getIdentifier(f.getName(), type.getSimpleName(), pkg);
				// getIdentifier returns 0 for names that aren't packaged.
				if(found == 0) {
					continue;
				}
				String name = type.getSimpleName() + "/" + f.getName();
				assertEquals(name, Integer.toHexString(id), Integer.toHexString(found));
				assertEquals(pkg + ":" + name, res.getResourceName(id));
				present++;
			}
		}
		assertTrue("resources found: " + present, present > 100);
	}
}
