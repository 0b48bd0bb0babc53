/*
 * Resolves the device's position to a weather-service location key and then fetches that
 * location's one-day forecast. The air-quality and pollen readings are kept in static fields that
 * other classes read through the static getters. A location comes either from the location
 * providers (the last known fix in fetchLastKnownLocation, or updates delivered to
 * LocationChangeListener) or from a postal code passed to setPostalCode. Either path runs
 * LocationLookupTask, whose onPostExecute chains a WeatherTask once a key is set. Results are
 * announced by global broadcasts for a bad location or a finished forecast, and by a local
 * "sendRegistrationMessage" broadcast after each parsed location. Clients bind through LocalBinder
 * to call setPostalCode, refreshLocation and setStatusListener on the running instance.
 */
package kaz.aircleaner;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.ui.PrefsHelper;

public class AlertsService extends Service
{
    private final String TAG = "AlertsService";

    /**
     * Appended as the apikey query parameter to every request URL built below.
     */
    private final String APIKEY = "YOUR_ACCUWEATHER_API_KEY";
    // The weather service's base URL; the system property "weather.baseUrl" points it elsewhere
    private final String BASEURL = System.getProperty("weather.baseUrl", "https://api.accuweather.com");
    /**
     * Assigned in onCreate, before any other method of the service uses it; fetchLastKnownLocation
     * and onDestroy both rely on it.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    boolean locationReceived = false;

    /**
     * Static, so lookup results outlive this instance and are shared with every caller of the
     * getters. All writes happen on the main thread in onPostExecute or setPostalCode, while
     * doInBackground reads latitude, longitude and postalCode to build URLs. Null means no valid
     * location: it gates WeatherTask and is cleared when a lookup response fails to parse.
     */
    private static String locationKey;
    private static String localizedName;
    private static String administrativeAreaId;
    private static String postalCode;
    /**
     * Kept as decimal strings, either from String.valueOf on a fix or copied from the GeoPosition
     * of a lookup response, and concatenated unencoded into the geoposition query.
     */
    private static String latitude;
    private static String longitude;
    /**
     * Records the time of the last parsed location lookup, formatted with "M-d-yy, h:mm aaa", not
     * the time of the forecast.
     */
    private static String lastUpdated;
    /**
     * CategoryValue integers from the forecast's AirAndPollen array; they stay 0, and the category
     * strings stay null, until the first forecast parses.
     */
    private static int grassValue;
    private static int ragweedValue;
    private static int treeValue;
    private static int airQualityValue;
    private static String grassCategory;
    private static String ragweedCategory;
    private static String treeCategory;
    private static String airQualityCategory;

    public static String getGrassCategory() {
        return grassCategory;
    }

    public static int getGrassValue() {
        return grassValue;
    }

    public static String getLastUpdated() {
        return lastUpdated;
    }

    public static String getAirQualityCategory() {
        return airQualityCategory;
    }

    public static int getAirQualityValue() {
        return airQualityValue;
    }

    public static String getRagweedCategory() {
        return ragweedCategory;
    }

    public static int getRagweedValue() {
        return ragweedValue;
    }

    public static String getAdministrativeAreaId() {
        return administrativeAreaId;
    }

    public static String getTreeCategory() {
        return treeCategory;
    }

    public static int getTreeValue() {
        return treeValue;
    }

    public static String getPostalCode() {
        return postalCode;
    }

    public static String getLocalizedName() {
        return localizedName;
    }

    /**
     * Stores the Firebase token together with the app's versionCode in the preferences from
     * getPreferences, so a reader can tell which build saved it; commit writes synchronously on
     * the calling thread.
     */
    private void saveRegistrationId(String regId) {
        int appVersion = getAppVersion(this);
        SharedPreferences prefs = getPreferences();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Does nothing at all while the GPS provider is disabled, not even the bad-location broadcast,
     * although the chosen fix may come from any enabled provider.
     */
    private void fetchLastKnownLocation() {
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsEnabled) {
            Location loc = null;
            Criteria c = new Criteria();
            c.setAccuracy(Criteria.ACCURACY_FINE);
            // Pick the most accurate last known location of all enabled providers
            for(String providerName : locationManager.getProviders(true)) {
                Location l = locationManager.getLastKnownLocation(providerName);
                if (l == null) {
                    continue;
                }
                // A smaller getAccuracy means a tighter radius in meters: given a network fix at
                // 1500 and a GPS fix at 12, the GPS fix wins regardless of provider order.
                if (loc == null || l.getAccuracy() < loc.getAccuracy()) {
                    loc = l;
                }
            }
            if (loc != null)
            {
                Log.i(TAG, "Latitude: " + loc.getLatitude() + " Longitude: " + loc.getLongitude());
                latitude = String.valueOf(loc.getLatitude());
                longitude = String.valueOf(loc.getLongitude());
                // Coordinates are stored before the task starts because doInBackground reads the
                // static fields to build its URL.
                new LocationLookupTask().execute(LookupType.Location.ordinal());
            }
            else
            {
                Log.i(TAG, "Location is null.");
                Log.w(TAG, "Location requested was invalid.");
                // Sent as a global broadcast with no extras; onPostExecute sends the same action
                // when a lookup response fails to parse.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("kaz.aircleaner.BAD_LOCATION_BROADCAST");
                sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Both the fine and the coarse permission must be granted; if either is missing, onCreate
     * skips registering for updates.
     */
    private boolean hasLocationPermission()
    {
      return (ContextCompat.checkSelfPermission(AlertsService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AlertsService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns this package's versionCode; a NameNotFoundException for its own package name is
     * rethrown as an unchecked RuntimeException.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Only the ordinal crosses into LocationLookupTask, as the Integer parameter compared in
     * doInBackground and onPostExecute.
     */
    private enum LookupType
    {
        Location,
        PostalCode
    }

    /**
     * Runs one location lookup over HTTP in the background and parses the result on the main
     * thread. The Integer argument is a LookupType ordinal: geoposition lookups expect a single
     * JSON object, while postal-code lookups expect an array whose first element is used.
     */
    private class LocationLookupTask extends AsyncTask<Integer, Void, String>
    {
        /**
         * Copied from the argument in doInBackground so that onPostExecute knows which response
         * shape to parse; AsyncTask makes the background write visible to the main thread.
         */
        int lookupType;
        @Override
        protected String doInBackground(Integer... params)
        {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // With no active network the task cancels itself, so AsyncTask calls onCancelled
            // instead of onPostExecute, and no parsing, broadcast or WeatherTask follows.
            boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
            if (isConnected)
            {
                URL url = null;
                lookupType = params[0];
                String urlString;
                // Example: latitude "12.5" and longitude "-3.25" go in as q=12.5,-3.25 unchanged,
                // while the postal code is escaped with Uri.encode because it is arbitrary text
                // passed to setPostalCode.
                if (lookupType == LookupType.Location.ordinal())
                    urlString = BASEURL + "/locations/v1/cities/geoposition/search.json?q=" + latitude + "," + longitude + "&apikey=" + APIKEY;
                else
                    urlString = BASEURL + "/locations/v1/postalcodes/search.json?q=" + Uri.encode(postalCode) + "&apikey=" + APIKEY;

                try
                {
                    url = new URL(urlString);
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }

                String response = null;

                try
                {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();

                    // The body is read line by line and joined without line breaks, which JSON
                    // parsing tolerates; an IOException while connecting or reading leaves
                    // response null.
                    InputStream inputStream = connection.getInputStream();
                    if (inputStream != null)
                    {
                        StringBuilder builder = new StringBuilder();
                        try
                        {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                            String line;
                            while ((line = reader.readLine()) != null)
                                builder.append(line);
                            reader.close();
                        }
                        finally
                        {
                            inputStream.close();
                        }

                        response = builder.toString();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                return response;
            }
            else
            {
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response)
        {
            Log.i(TAG, "Location Lookup task complete.");

            try
            {
                JsonElement root;
                // Branches on the same lookupType that chose the URL, because the two endpoints
                // return differently shaped JSON.
                if (lookupType == LookupType.Location.ordinal())
                {
                    JsonObject object = new JsonParser().parse(response).getAsJsonObject();
                    locationKey = object.get("Key").getAsString();
                    localizedName = object.get("LocalizedName").getAsString();
                    administrativeAreaId = object.get("AdministrativeArea").getAsJsonObject().get("ID").getAsString();
                    postalCode = object.get("PrimaryPostalCode").getAsString();
                    lastUpdated = new SimpleDateFormat("M-d-yy, h:mm aaa").format(new Date());
                    // When the user has turned device location off, the coordinates of the
                    // resolved city replace the stored ones, and the lookup's postal code becomes
                    // the saved zipcode only if none is saved yet.
                    if (!PrefsHelper.loadUseLocation(AlertsService.this))
                    {
                        JsonObject geoPosition = object.get("GeoPosition").getAsJsonObject();
                        latitude = geoPosition.getAsJsonObject().get("Latitude").getAsString();
                        longitude = geoPosition.getAsJsonObject().get("Longitude").getAsString();

                        // Store the postal code if no zipcode has been saved yet
                        String storedZipcode = PrefsHelper.loadZipcode(AlertsService.this);
                        if (storedZipcode.length() == 0)
                            PrefsHelper.saveZipcode(AlertsService.this, postalCode);
                    }
                    // A local, not global, broadcast; AllergySettingsActivity sends the same
                    // action when alert preferences change.
                    Intent intent = new Intent("sendRegistrationMessage");
                    LocalBroadcastManager.getInstance(AlertsService.this).sendBroadcast(intent);
                }
                else
                {
                    root = new JsonParser().parse(response);
                    // An empty result array makes get(0) throw, which lands in the catch below and
                    // is reported as a bad location. postalCode is not overwritten in this branch,
                    // so the value from setPostalCode stays.
                    JsonObject object = root.getAsJsonArray().get(0).getAsJsonObject();
                    locationKey = object.get("Key").getAsString();
                    localizedName = object.get("LocalizedName").getAsString();
                    administrativeAreaId = object.get("AdministrativeArea").getAsJsonObject().get("ID").getAsString();
                    lastUpdated = new SimpleDateFormat("M-d-yy, h:mm aaa", Locale.US).format(new Date());

                    JsonObject geoPosition = object.get("GeoPosition").getAsJsonObject();
                    latitude = geoPosition.getAsJsonObject().get("Latitude").getAsString();
                    longitude = geoPosition.getAsJsonObject().get("Longitude").getAsString();

                    Intent intent = new Intent("sendRegistrationMessage");
                    LocalBroadcastManager.getInstance(AlertsService.this).sendBroadcast(intent);
                }

            }
            catch (Exception e)
            {
                // Any missing field, wrong JSON type or absent response ends up here. Clearing
                // locationKey keeps WeatherTask from running with the previous key.
                Log.e("AlertsActivity", "Error parsing Accuweather API Response.");
                    Log.w(TAG, "Location requested was invalid.");
                    locationKey = null;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("kaz.aircleaner.BAD_LOCATION_BROADCAST");
                    sendBroadcast(broadcastIntent);
            }


            // Runs after both success and failure, pairing with the setEnabled(false) that
            // WeatherTask makes in its background step.
            BLEService.setEnabled(true);

            // locationKey is non-null here exactly when this response parsed, because the catch
            // above clears it.
            if (locationKey != null)
                new WeatherTask().execute();
        }
    }

    /**
     * Fetches the detailed one-day forecast for locationKey and copies the air-quality and pollen
     * entries into the static fields. BLEService is disabled for the duration of the request and
     * re-enabled once onPostExecute runs.
     */
    private class WeatherTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            BLEService.setEnabled(false);
            URL url = null;
            // The key goes into the path unencoded: a key K yields
            // /forecasts/v1/daily/1day/K.json.
            String urlString = BASEURL + "/forecasts/v1/daily/1day/" + locationKey + ".json?q=&apikey=" + APIKEY + "&language=en&details=true";

            try
            {
                url = new URL(urlString);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            String response = null;

            try
            {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                if (inputStream != null)
                {
                    StringBuilder builder = new StringBuilder();
                    try
                    {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null)
                            builder.append(line);
                        reader.close();
                    }
                    finally
                    {
                        inputStream.close();
                    }

                    response = builder.toString();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            Log.i(TAG, "Alert Lookup task complete.");

            // A null response from a failed request skips both parsing and the update broadcast,
            // but BLEService is still re-enabled below.
            if (response != null)
            {
                try
                {
                    JsonElement root = new JsonParser().parse(response);

                    // AirAndPollen entries are read by position (0 air quality, 1 grass, 2 mold, 3
                    // ragweed, 4 tree). Fields are assigned one by one, so an exception part way
                    // through leaves the earlier fields updated and the later ones from the
                    // previous forecast.
                    JsonObject dailyForecast = root.getAsJsonObject().get("DailyForecasts").getAsJsonArray().get(0).getAsJsonObject();
                    JsonArray allergens = dailyForecast.getAsJsonObject().get("AirAndPollen").getAsJsonArray();
                    grassValue = allergens.get(1).getAsJsonObject().get("CategoryValue").getAsInt();
                    int moldValue = allergens.get(2).getAsJsonObject().get("CategoryValue").getAsInt();
                    ragweedValue = allergens.get(3).getAsJsonObject().get("CategoryValue").getAsInt();
                    treeValue = allergens.get(4).getAsJsonObject().get("CategoryValue").getAsInt();
                    airQualityValue = allergens.get(0).getAsJsonObject().get("CategoryValue").getAsInt();

                    grassCategory = allergens.get(1).getAsJsonObject().get("Category").getAsString();
                    String moldCategory = allergens.get(2).getAsJsonObject().get("Category").getAsString();
                    ragweedCategory = allergens.get(3).getAsJsonObject().get("Category").getAsString();
                    treeCategory = allergens.get(4).getAsJsonObject().get("Category").getAsString();
                    airQualityCategory = allergens.get(0).getAsJsonObject().get("Category").getAsString();



                }
                catch (Exception e)
                {
                    Log.e("AlertsActivity", "Error parsing Accuweather API Response: " + e.getMessage());
                }
               // Broadcast even when parsing failed, so receivers may read values left over from
               // the last successful forecast.
               Intent intent = new Intent();
                intent.setAction("kaz.aircleaner.ACCUWEATHER_UPDATE_BROADCAST");
                sendBroadcast(intent);
            }
            BLEService.setEnabled(true);
        }
    }

    /**
     * Uses a private preferences file named after MainActivity's simple class name.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
    /**
     * postalCode must be set before execute, because doInBackground reads the static field to
     * build its URL; a postal-code lookup keeps this value.
     */
    public void setPostalCode(String pc)
    {
        postalCode = pc;
        new LocationLookupTask().execute(LookupType.PostalCode.ordinal());
    }

    /**
     * Re-reads the last known fixes instead of waiting for a provider update; it does nothing
     * while GPS is disabled.
     */
    public void refreshLocation()
    {
        fetchLastKnownLocation();
    }

    /**
     * Receives provider enable and disable events from LocationChangeListener; it may be null,
     * which both callbacks check.
     */
    private StatusListener statusListener;

    public interface StatusListener
    {
        void setAvailable(boolean available);
    }

    public void setStatusListener(StatusListener statusListener)
    {
        this.statusListener = statusListener;
    }

    private class LocationChangeListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
            Log.i(TAG, "Location has changed.");
            // Fixes are ignored while the preference says not to use device location, so they
            // never overwrite a location chosen by postal code.
            if(location != null && PrefsHelper.loadUseLocation(AlertsService.this)){
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());

                new LocationLookupTask().execute(LookupType.Location.ordinal());
                if(!locationReceived){
                    locationReceived = true;
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.i(TAG, "Location Provider Status Changed: " + provider + " Status: " + status);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            if(statusListener != null){
                statusListener.setAvailable(true);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.w(TAG, "Location provider disabled. Arg: " + provider);
            if(statusListener != null){
                statusListener.setAvailable(false);
            }
        }
    }

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder
    {
        /**
         * Returns the running instance so that bound clients in the same process can call its
         * public methods directly.
         */
        AlertsService getService()
        {
            return AlertsService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationChangeListener();

       if(hasLocationPermission())
       {
            // Minimum time 0 ms and minimum distance 16093 m for each provider; both providers
            // feed the same listener, so every qualifying fix from either one starts a new lookup.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 16093, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 16093, locationListener);
        }
        // Runs once at startup so that a lookup can begin before any provider update arrives.
        fetchLastKnownLocation();

        // The token can be null or empty before Firebase has produced one; in that case nothing is
        // saved.
        String regIdString = FirebaseInstanceId.getInstance().getToken();
        if (!TextUtils.isEmpty(regIdString))
        {
            saveRegistrationId(regIdString);
        }
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy() AlertsService stopping");
        // Removes both provider registrations made in onCreate through the single shared listener.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The system does not recreate the service after killing it unless start intents are
        // pending; the intent itself is ignored.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Requests a stop when the user removes the app's task; once no client remains bound,
        // onDestroy unregisters location updates.
        stopSelf();
    }
}
