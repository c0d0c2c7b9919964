package com.service.placepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.service.placepicker.geo.GeoPoint;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class KmlWriterTest {
    private static final String KML = "http://www.opengis.net/kml/2.2";

    @Test
    public void writesOneWellFormedPlacemarkPerPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getCacheDir(), "export");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefExportXlsFolder", folder.getAbsolutePath()).commit();

        KmlWriter kml = new KmlWriter();
        assertTrue(kml.open(context));
        assertFalse(kml.hasPlacemarks());
        kml.writeRangePlacemark("Ann & Bob <Smith>", "Main St 5", "Springfield",
                new GeoPoint(10.0, 20.0), new GeoPoint(12.0, 24.0));
        kml.writeRangePlacemark("Carl", "Dock Rd 1", "Harbour",
                new GeoPoint(-1.0, 170.0), new GeoPoint(1.0, 172.0));
        assertTrue(kml.hasPlacemarks());
        assertTrue(kml.finishFile());

        File file = kml.getFile();
        assertEquals(new File(folder, "addresses.kml"), file);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(file);
        assertEquals(KML, document.getDocumentElement().getNamespaceURI());
        assertEquals("kml", document.getDocumentElement().getLocalName());

        NodeList placemarks = document.getElementsByTagNameNS(KML, "Placemark");
        assertEquals(2, placemarks.getLength());
        Element first = (Element) placemarks.item(0);
        assertEquals("Ann & Bob <Smith>", text(first, "name"));
        assertEquals("Main St 5\nSpringfield", text(first, "description"));
        // One point at the centre of the two corners, longitude first.
        assertEquals("22.0,11.0,0", text(first, "coordinates"));
        assertEquals("Carl", text((Element) placemarks.item(1), "name"));
        assertEquals("171.0,0.0,0", text((Element) placemarks.item(1), "coordinates"));
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagNameNS(KML, tag).item(0).getTextContent().trim();
    }
}
