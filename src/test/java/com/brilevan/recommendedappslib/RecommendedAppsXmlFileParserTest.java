/*
 * Checks that RecommendedAppsXmlFileParser.parse rejects a root without versionCode and a
 * versionCode that isn't an integer, each with a RecommendedAppsParseException carrying the exact
 * message listed.
 */
package com.brilevan.recommendedappslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsXmlFileParserTest
{
	@Test
	public void versionCodeMissingOrNotANumberIsAParseError()
	{
		String[][] cases = {
			{"<recommended-apps><app name=\"A\" link=\"x\"/></recommended-apps>", "no versionCode specified"},
			{"<recommended-apps versionCode=\"two\"/>", "Failed to convert version code to integer"},
		};
		for (String[] c : cases) {
			try {
				RecommendedAppsXmlFileParser.parse(new ByteArrayInputStream(c[0].getBytes()));
				// Reached only if parse returns normally; the failure message is the input that
				// was wrongly accepted.
				fail(c[0]);
			}
			catch (RecommendedAppsXmlFileParser.RecommendedAppsParseException exc) {
				assertEquals(c[1], exc.getMessage());
			}
		}
	}
}
