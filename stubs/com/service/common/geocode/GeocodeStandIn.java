/*
 * Stand-in for the web geocoding service that GeocodeApi calls (a reverse-geocoding service
 * answering in the JSON form of the Google Geocoding API), written for this project from what
 * GeocodeApi sends and reads; it is not the service. It listens on the loopback interface only and
 * answers from the places it was given.
 */
package com.service.common.geocode;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small HTTP server for GET PATH?latlng=LAT,LNG&...: the reply holds the place nearest to the
 * point within RADIUS degrees ("OK"), or none ("ZERO_RESULTS"); a request without latlng gets
 * "INVALID_REQUEST". Point GeocodeApi at it with
 * System.setProperty(GeocodeApi.URL_SETTING, standIn.getBaseUrl()).
 */
public class GeocodeStandIn implements Closeable {
  public static final double RADIUS = 0.01;
  private static final String PATH = "/geocode/json";

  private static class Place {
    final double latitude, longitude;
    final String address, postalCode;

    Place(double latitude, double longitude, String address, String postalCode) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.address = address;
      this.postalCode = postalCode;
    }
  }

  private final List<Place> places = new ArrayList<>();
  private final List<String> requests = new ArrayList<>();
  private final ServerSocket server;

  public GeocodeStandIn() throws IOException {
    server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        serve();
      }
    }, "GeocodeStandIn");
    thread.setDaemon(true);
    thread.start();
  }

  /** Holds a place; postalCode may be null. */
  public synchronized GeocodeStandIn addPlace(double latitude, double longitude, String address, String postalCode) {
    places.add(new Place(latitude, longitude, address, postalCode));
    return this;
  }

  public String getBaseUrl() {
    InetAddress address = server.getInetAddress();
    String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
    return "http://" + host + ":" + server.getLocalPort() + PATH;
  }

  /** The request targets (path and query) received so far. */
  public synchronized List<String> getRequests() {
    return new ArrayList<>(requests);
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  private void serve() {
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        String requestLine = in.readLine();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
          // headers are not needed
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        int status = 200;
        String body;
        if (parts.length < 2 || !parts[0].equals("GET") || !parts[1].startsWith(PATH)) {
          status = 404;
          body = "{\"status\":\"NOT_FOUND\"}";
        } else {
          synchronized (this) {
            requests.add(parts[1]);
          }
          body = answer(parts[1]).toString();
        }
        byte[] bytes = body.getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
            + "Content-Type: application/json; charset=UTF-8\r\n"
            + "Content-Length: " + bytes.length + "\r\n"
            + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
      } catch (IOException | JSONException ex) {
        // a closed server ends the loop; a broken request is dropped
      }
    }
  }

  private synchronized JSONObject answer(String target) throws IOException, JSONException {
    JSONObject reply = new JSONObject();
    String latlng = null;
    int queryStart = target.indexOf('?');
    if (queryStart >= 0) {
      // Every parameter except latlng is ignored here, including key; the Google Geocoding API
      // answers a request without a valid key with REQUEST_DENIED and no results.
      for (String pair : target.substring(queryStart + 1).split("&")) {
        if (pair.startsWith("latlng=")) {
          latlng = URLDecoder.decode(pair.substring(7), "UTF-8");
        }
      }
    }
    String[] point = latlng == null ? new String[0] : latlng.split(",");
    double latitude, longitude;
    try {
      latitude = Double.parseDouble(point[0].trim());
      longitude = Double.parseDouble(point[1].trim());
    } catch (RuntimeException ex) {
      reply.put("status", "INVALID_REQUEST");
      reply.put("error_message", "latlng must be given as LAT,LNG");
      reply.put("results", new JSONArray());
      return reply;
    }
    Place nearest = null;
    double nearestDistance = RADIUS;
    // Only the single stored place nearest the point, within RADIUS on both axes, is returned;
    // Google's reverse geocoding usually returns several results of different types for one point
    // and applies no such radius.
    for (Place place : places) {
      double distance = Math.max(Math.abs(place.latitude - latitude), Math.abs(place.longitude - longitude));
      if (distance <= nearestDistance) {
        nearest = place;
        nearestDistance = distance;
      }
    }
    JSONArray results = new JSONArray();
    if (nearest != null) {
      JSONObject result = new JSONObject();
      result.put("formatted_address", nearest.address);
      JSONArray components = new JSONArray();
      // The only address component given is postal_code, unlike Google, which also lists parts
      // such as route, locality and country.
      if (nearest.postalCode != null) {
        components.put(new JSONObject().put("long_name", nearest.postalCode).put("short_name", nearest.postalCode)
            .put("types", new JSONArray().put("postal_code")));
      }
      result.put("address_components", components);
      result.put("geometry", new JSONObject().put("location",
          new JSONObject().put("lat", nearest.latitude).put("lng", nearest.longitude)).put("location_type", "ROOFTOP"));
      result.put("types", new JSONArray().put("street_address"));
      results.put(result);
    }
    reply.put("results", results);
    reply.put("status", nearest != null ? "OK" : "ZERO_RESULTS");
    return reply;
  }
}
