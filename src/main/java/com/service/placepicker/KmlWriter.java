/*
 * Writes point placemarks into a KML file with a fixed name in the export directory. open() must
 * succeed first: it creates or truncates the file and writes the XML header and an open Document
 * element. Each writePlacemark() call appends one Placemark, and finishFile() closes both elements
 * and releases the writer. I/O failures go to ErrorHandler with the Context that open() saved.
 */
package com.service.placepicker;

import android.content.Context;

import lib.common.util.ErrorHandler;
import com.service.common.file.FileExportUtils;
import com.service.placepicker.geo.GeoBounds;
import com.service.placepicker.geo.GeoPoint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class KmlWriter {
	private Context context;
	private FileWriter writer = null;
	private File file;
	private int placemarkCount = 0;

	/**
	 * Replaces the five XML special characters with numeric character references. The &
	 * replacement runs first so that the ampersands of the later references are not escaped again;
	 * for example, a<b becomes a&#60;b.
	 */
	private String escapeXml(String source) {
		return source.replace("&", "&#38;").replace("<", "&#60;").replace(">", "&#62;").replace("'", "&#39;").replace("\"", "&#34;");
	}

	public void writePlacemark(String name, String description, GeoPoint position) {
		try {
			writer.append("   <Placemark>").append("\n");
			writer.append("      <name>").append(escapeXml(name)).append("</name>").append("\n");
			writer.append("      <description>").append(escapeXml(description)).append("</description>").append("\n");
			writer.append("      <Point>").append("\n");
			// KML orders coordinates as longitude, latitude, altitude, and the altitude is always
			// written as 0.
			writer.append("         <coordinates>").append(String.valueOf(position.longitude)).append(",").append(String.valueOf(position.latitude)).append(",0");
			writer.append("         </coordinates>").append("\n");
			writer.append("      </Point>").append("\n");
			writer.append("   </Placemark>").append("\n");
			writer.append("\n");
			// This is reached only after every append succeeds, so a placemark that fails partway
			// does not count for hasPlacemarks().
			placemarkCount++;
		} catch (IOException ex) {
			ErrorHandler.handleError(ex, context);
		}
	}

	public void writePlacemark(String name, String description, GeoBounds position) {
		writePlacemark(name, description, position.getCenter());
	}

	/**
	 * The extra text is joined to the description on a new line, and the two corners are wrapped
	 * in GeoBounds, so the point is written at their centre.
	 */
	public void writeRangePlacemark(String name, String description, String additionalText, GeoPoint corner0, GeoPoint corner1) {
		writePlacemark(name, description.concat("\n").concat(additionalText), new GeoBounds(corner0, corner1));
	}

	public void close() {
		FileExportUtils.closeQuietly(writer);
		writer = null;
	}

	public File getFile() {
		return file;
	}

	public boolean hasPlacemarks() {
		return placemarkCount > 0;
	}

	public boolean open(Context context) {
		try {
			this.context = context;
			// The file name never changes, and FileWriter without append mode truncates the file,
			// so each export replaces the last one.
			file = new File(FileExportUtils.getXlsExportDir(context), "addresses.kml");
			if (!file.exists()) {
				file.createNewFile();
			}
			writer = new FileWriter(file);
			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
			writer.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">").append("\n");
			writer.append("<Document>");
			return true;
		} catch (IOException ex) {
			ErrorHandler.handleError(ex, context);
			return false;
		}
	}

	public boolean finishFile() {
		try {
			writer.append("</Document>");
			writer.append("</kml>");
			writer.flush();
			writer.close();
			writer = null;
			return true;
		} catch (IOException ex) {
			ErrorHandler.handleError(ex, context);
			return false;
		}
	}
}
