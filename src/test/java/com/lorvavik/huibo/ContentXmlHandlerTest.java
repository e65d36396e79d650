/*
 * Checks that ContentXmlHandler gives each date of a datelist the weekday of the right year. The
 * XML lists 0102 and then 1231, with cur set to 0102. 1231 falls in a later month than that date,
 * so it must be read as 31 December of the previous year. The handler is fed through a
 * namespace-aware SAX parser. The "week" values of its getDate rows are compared with Data.week
 * for the expected dates.
 */
package com.lorvavik.huibo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentXmlHandlerTest {

    @Test
    public void aDateInALaterMonthThanTheNewestDateIsOfLastYear() throws Exception {
        String xml = "<content><datelist cur=\"0102\"><date name=\"1月2日\" val=\"0102\"/><date name=\"12月31日\" val=\"1231\"/>"
                + "</datelist></content>";
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        ContentXmlHandler handler = new ContentXmlHandler();
        spf.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        int year = LocalDate.now().getYear();
        assertEquals(Data.week(LocalDate.of(year, 1, 2)), handler.getDate().get(0).get("week"));
        assertEquals(Data.week(LocalDate.of(year - 1, 12, 31)), handler.getDate().get(1).get("week"));
    }
}
