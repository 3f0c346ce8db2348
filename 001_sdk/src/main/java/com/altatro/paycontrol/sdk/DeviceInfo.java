/*
 * Gathers a snapshot of build, hardware, telephony, Wi-Fi, storage, sensor, locale and app
 * properties from Android system services and /proc files and returns it as nested JSON. A
 * separate small event object carries random session and event identifiers. collectDeviceJson
 * first calls initialize, which fetches system services (some only when a permission check passes)
 * and then builds six holder objects. Each holder's constructor copies values from the outer
 * class's private getters once, so later reads return that snapshot until initialize runs again.
 * Getters return empty strings or zero when a service is missing, so an absent permission blanks
 * fields instead of throwing.
 */
package com.altatro.paycontrol.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects a full “device-info” bundle + per-session and per-event IDs.
 */
 class DeviceInfo {

    /*──────────────────  INTERNAL DATA  ──────────────────*/
    private Context         context;
    /**
     * Used only by getTotalRam; stays null when there is no context, which sends getTotalRam to
     * its /proc/meminfo fallback.
     */
    private ActivityManager activityManager;
    private WindowManager   windowManager;
    private WifiManager     wifiManager;
    /**
     * Connection snapshot taken once per initialize, and only when ACCESS_WIFI_STATE is granted.
     * It is the single source for the local IP, the SSID and, below API 23, the MAC address.
     */
    private WifiInfo        wifiInfo;
    /**
     * Assigned only when READ_PHONE_STATE is granted, otherwise it keeps whatever an earlier
     * initialize assigned (null on the first call). Every telephony getter null-checks it and
     * falls back to an empty string, 0 or false.
     */
    private TelephonyManager telephonyManager;
    /**
     * Assigned only with ACCESS_COARSE_LOCATION; when null, requestLocation skips listener
     * registration and the coordinates stay at their previous values.
     */
    private LocationManager  locationManager;
    private SensorInfo       sensorInfo;
    private TelephonyInfo    telephonyInfo;
    private NetworkDetails   networkDetails;
    private Device           device;
    private App              app;
    private StorageInfo      storageInfo;
    /**
     * Created once in the constructor rather than in initialize, so coordinates and the registered
     * listener outlive repeated initialize calls.
     */
    private LocationTracker  locationTracker;
    /**
     * Default accelerometer, or null when the device has none; every sensor getter then returns
     * its zero or empty default.
     */
    private Sensor           sensor;

    /* Session / event identifiers */
    private long   lastUpdateTime;
    /**
     * Random UUID string. lastUpdateTime starts at 0 and refreshIfStale compares against it, e.g.
     * ts=20_000 with lastUpdateTime=4_000 gives 16_000 ≥ 15_000 and a new ID. refreshIfStale does
     * not move lastUpdateTime itself, so a caller that wants the window to restart must also call
     * setLastUpdateTime.
     */
    private String sessionId;
    /**
     * buildEventJson only reads this, so repeated calls report the same event ID until
     * regenerateEventId is called.
     */
    private String eventId;

    /* ░░░░░░░░░ basic helpers ░░░░░░░░░ */
    protected void setLastUpdateTime(long ts){lastUpdateTime=ts;}
    // A new session starts once 15 s have passed since the last update
    protected void refreshIfStale(long ts){if(ts-lastUpdateTime>=15_000) regenerateSessionId();}

    /* General internal getters */
    private String trimString(String s){return s==null?"":s.trim();}
    /**
     * Holder getters return whatever the last initialize built and are null before the first one,
     * which is why collectDeviceJson always calls initialize before reading them.
     */
    private SensorInfo getSensorInfo(){return sensorInfo;}
    private TelephonyInfo getTelephonyInfo(){return telephonyInfo;}
    private NetworkDetails getNetworkDetails(){return networkDetails;}
    protected Device getDevice(){return device;}
    protected App getApp(){return app;}
    private StorageInfo getStorageInfo(){return storageInfo;}
    private String getSessionId(){return sessionId;}
    private String getEventId(){return eventId;}
    private LocationTracker getLocationTracker(){return locationTracker;}

    /**
     * UUID.randomUUID yields a random 36-character string such as 8-4-4-4-12 hex groups; no value
     * is reused across sessions.
     */
    private void regenerateSessionId(){sessionId=UUID.randomUUID().toString();}
    protected void regenerateEventId(){eventId =UUID.randomUUID().toString();}
    /**
     * Wall-clock milliseconds since the Unix epoch, reported as device_time; it follows changes to
     * the device clock.
     */
    private long now(){return System.currentTimeMillis();}

    /*──────────────────  CTOR / INIT  ──────────────────*/
    public DeviceInfo(Context context){
        // Stored as given; initialize and several getters test it for null before use.
        this.context = context;
        locationTracker = new LocationTracker();
        // Both IDs exist from construction, so buildEventJson works even if initialize has never
        // run.
        regenerateSessionId();
        regenerateEventId();
    }

    /**
     * Each call refetches services and rebuilds every holder, so values reflect the moment of the
     * call; it also calls requestLocation again each time.
     */
    @SuppressLint("MissingPermission")
    protected void initialize(){

        // Without a context all service lookups are skipped and the fields keep their previous
        // values.
        if(context!=null){
            PermissionHelper check = new PermissionHelper(context);

            // The Wi-Fi service is the one looked up through getApplicationContext rather than the
            // context directly.
            wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // wifiInfo is read only here, so a network change after initialize is not seen until
            // the next call.
            if(wifiManager!=null&&check.hasPermission(Manifest.permission.ACCESS_WIFI_STATE))
                wifiInfo = wifiManager.getConnectionInfo();

            // The manager itself is only fetched with this permission, so no telephony getter runs
            // against it without READ_PHONE_STATE.
            if(check.hasPermission(Manifest.permission.READ_PHONE_STATE))
                telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            // Only the coarse permission is checked; LocationTracker uses the network provider,
            // which works at that level.
            if(check.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            activityManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            windowManager  =(WindowManager)  context.getSystemService(Context.WINDOW_SERVICE);

            SensorManager manager =(SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            // getDefaultSensor is called twice: once to test for presence and once to store.
            if(manager!=null&&manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!=null)
                sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // Holders must be built after the service fields above are set, because their constructors
        // read those fields through the private getters.
        sensorInfo      = new SensorInfo(this);
        telephonyInfo   = new TelephonyInfo(this);
        networkDetails  = new NetworkDetails(this);
        device          = new Device(this);
        app             = new App(this);
        storageInfo     = new StorageInfo(this);
        // Passes the possibly null manager; requestLocation handles null by leaving coordinates
        // unchanged.
        locationTracker.requestLocation(locationManager);
    }

    /*──────────────────  LOW-LEVEL GETTERS (private)  ──────────────────*/
    // MAC
    private String getMacAddress(){
        // Below API 23 (M) the MAC comes from the WifiInfo snapshot; from 23 on it is read from
        // the wlan0 network interface instead.
        return Build.VERSION.SDK_INT<Build.VERSION_CODES.M?readWifiMacAddress():readMacFromInterfaces();
    }
    @SuppressLint("HardwareIds")
    private String readWifiMacAddress(){
        String mac=null;
        // Returns an empty string when the Wi-Fi permission was missing and wifiInfo is null.
        if(wifiManager!=null&&wifiInfo!=null) mac=wifiInfo.getMacAddress();
        return trimString(mac);
    }
    private String readMacFromInterfaces(){
        String mac=null;
        try{
            // Any exception during enumeration, including a null interface list, ends the scan and
            // returns whatever was found before it.
            List<NetworkInterface> list=Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface intf:list){
                byte[] addr=intf.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, are skipped.
                if(addr==null||addr.length==0)continue;
                StringBuilder sb=new StringBuilder();
                // Each byte becomes two uppercase hex digits plus a colon; a negative byte is
                // formatted unsigned, e.g. bytes 0x0A, 0xFF give "0A:FF:" before the trailing
                // colon is dropped.
                for(byte b:addr)sb.append(String.format("%02X:",b));
                if(sb.length()>0)sb.deleteCharAt(sb.length()-1);
                String macStr=sb.toString();
                // Only the interface named wlan0 is kept; if none matches the result is an empty
                // string.
                if(intf.getName().equals("wlan0")) mac=macStr;
            }
        }catch(Exception ignored){}
        return trimString(mac);
    }

    // Build / device info
    private String getReleaseVersion(){return trimString(Build.VERSION.RELEASE);}
    private String getCodeName(){return trimString(Build.VERSION.CODENAME);}
    private String getManufacturer(){return trimString(Build.MANUFACTURER);}
    private String getModel(){return trimString(Build.MODEL);}
    private String getBootloader(){return trimString(Build.BOOTLOADER);}
    private String getProduct(){return trimString(Build.PRODUCT);}
    private String getFingerprint(){return trimString(Build.FINGERPRINT);}
    private String getHardware(){return trimString(Build.HARDWARE);}
    private String getRadioVersion(){
        String v=null;
        // Build.getRadioVersion exists only from API 14; older devices report an empty string.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) v=Build.getRadioVersion();
        return trimString(v);
    }
    private String getDeviceName(){return trimString(Build.DEVICE);}
    private String getBoard(){return trimString(Build.BOARD);}
    private String getDisplayVersion(){return trimString(Build.DISPLAY);}
    private String getBrand(){return trimString(Build.BRAND);}
    private String getHost(){return trimString(Build.HOST);}
    /**
     * Build.TIME is milliseconds since the epoch and is returned untrimmed as a long.
     */
    private long   getBuildTime(){return Build.TIME;}
    private String getBuildUser(){return trimString(Build.USER);}
    @SuppressLint("HardwareIds")
    private String getSerial(){return  trimString(Build.SERIAL);}
    /**
     * Reads the same Build.VERSION.RELEASE as getReleaseVersion, so both JSON fields carry
     * identical text.
     */
    private String getOsVersion(){return trimString(Build.VERSION.RELEASE);}
    private int    getSdkVersion(){return Build.VERSION.SDK_INT;}

    // Screen
    private String getScreenDensity(){
        // Returns null rather than an empty string when there is no context, unlike most getters
        // here.
        if(context==null)return null;
        String density;
        // Standard buckets map to their qualifier names. 420 and 560 are reported as their dpi
        // number, and any other value such as 280 or 400 becomes "other".
        switch(context.getResources().getDisplayMetrics().densityDpi){
            case DisplayMetrics.DENSITY_LOW:    density="ldpi";    break;
            case DisplayMetrics.DENSITY_MEDIUM: density="mdpi";    break;
            case DisplayMetrics.DENSITY_HIGH:   density="hdpi";    break;
            case DisplayMetrics.DENSITY_XHIGH:  density="xhdpi";   break;
            case DisplayMetrics.DENSITY_XXHIGH: density="xxhdpi";  break;
            case DisplayMetrics.DENSITY_XXXHIGH:density="xxxhdpi"; break;
            case 420:                           density="420";     break;
            case 560:                           density="560";     break;
            default:                            density="other";
        }
        return trimString(density);
    }
    private int getScreenHeight(){
        int h=0;
        if(windowManager!=null){
            Display d=windowManager.getDefaultDisplay();
            // From API 13 the size is read into a Point; older releases use Display.getHeight.
            // With no window manager the result is 0.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){Point p=new Point();d.getSize(p);h=p.y;}
            else h=d.getHeight();
        }
        return h;
    }
    private int getScreenWidth(){
        int w=0;
        if(windowManager!=null){
            Display d=windowManager.getDefaultDisplay();
            // Same branching as getScreenHeight but takes the x dimension; 0 without a window
            // manager.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){Point p=new Point();d.getSize(p);w=p.x;}
            else w=d.getWidth();
        }
        return w;
    }

    // App meta
    private String getAppVersionName(){
        // Any exception, including a null context, yields an empty string.
        try{return trimString(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(),0).versionName);}
        catch(Exception e){return "";}
    }
    private int getAppVersionCode(){
        // Returns the legacy int versionCode, or 0 on any exception.
        try{return context.getPackageManager()
                .getPackageInfo(context.getPackageName(),0).versionCode;}
        catch(Exception e){return 0;}
    }
    private String getPackageName(){return trimString(context.getPackageName());}
    /**
     * Returns null without a context or package manager, and an empty string when the package
     * lookup fails.
     */
    private String getAppName(){
        if(context==null)return null;
        PackageManager pm=context.getPackageManager();
        if(pm==null)return null;
        ApplicationInfo ai=null;
        try{ ai=pm.getApplicationInfo(context.getApplicationInfo().packageName,0);}
        catch(final PackageManager.NameNotFoundException ignored){}
        // The label is a CharSequence cast to String before trimming.
        String label=(ai!=null?(String)pm.getApplicationLabel(ai):"");
        return trimString(label);
    }

    // Simulator check
    private boolean isSimulator(){
        // True when any one of these Build patterns matches; each clause is a separate heuristic,
        // so a single hit such as a model containing "Emulator" is enough.
        return (Build.FINGERPRINT.startsWith("generic")||Build.FINGERPRINT.startsWith("unknown")
                ||Build.MODEL.contains("google_sdk")||Build.MODEL.contains("Emulator")
                ||Build.MODEL.contains("Android SDK built for x86")||Build.MANUFACTURER.contains("Genymotion")
                ||(Build.BRAND.startsWith("generic")&&Build.DEVICE.startsWith("generic"))
                ||"google_sdk".equals(Build.PRODUCT)||Build.PRODUCT.contains("vbox86p")
                ||Build.DEVICE.contains("vbox86p")||Build.HARDWARE.contains("vbox86"));
    }

    // Identifiers
    @SuppressLint("HardwareIds")
    private String getAndroidId(){
        // Reads Settings.Secure.ANDROID_ID; a missing context or any exception gives an empty
        // string.
        String id=null;
        try{if(context!=null)
            id=Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        }catch(Exception ignored){}
        return trimString(id);
    }
    /**
     * Joins the WebView default user agent and the JVM http.agent property as "<webview
     * agent>__<http.agent>". A null property appears as the text "null" because of string
     * concatenation.
     */
    private String getUserAgent(){
        String ua=null;
        if(context!=null){
            String sys=System.getProperty("http.agent");
            // From API 17 the static WebSettings lookup is used; older releases must build a
            // WebView to read its settings.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
                ua=WebSettings.getDefaultUserAgent(context)+"__"+sys;
            else
                ua=new WebView(context).getSettings().getUserAgentString()+"__"+sys;
        }
        return trimString(ua);
    }

    // Storage / memory
    private boolean isExternalStorageMounted(){
        // Only MEDIA_MOUNTED counts, so a read-only mount is reported as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    /**
     * On API 16+ the result is MemoryInfo.totalMem in bytes. If that yields 0, the first
     * /proc/meminfo line is used with non-digits stripped, e.g. "MemTotal: 2048000 kB" becomes
     * 2048000, which is in kilobytes.
     */
    private long getTotalRam(){
        long total=0;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo();
            if(activityManager!=null){activityManager.getMemoryInfo(mi);total=mi.totalMem;}
        }
        if(total==0){
            try{
                // Only the first line is read, which on Linux is the MemTotal entry.
                RandomAccessFile reader=new RandomAccessFile("/proc/meminfo","r");
                String load=reader.readLine();
                total=Integer.parseInt(load.replaceAll("\\D+",""));
                reader.close();
            }catch(IOException ignored){}
        }
        return total;
    }
    /**
     * Size in bytes is block size times block count, e.g. 4096 × 1_000_000 = 4_096_000_000.
     */
    private long getInternalStorageSize(){
        long total;
        StatFs stat=new StatFs(Environment.getDataDirectory().getPath());
        // The pre-API-18 branch casts the first operand to long, so the product is computed in 64
        // bits; an int product would overflow past about 2 GB.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){total=stat.getBlockSizeLong()*stat.getBlockCountLong();}
        else{total=(long)stat.getBlockSize()*stat.getBlockCount();}
        return total;
    }
    /**
     * Returns 0 when external storage is not mounted; otherwise the same block arithmetic as
     * internal storage.
     */
    private long getExternalStorageSize(){
        if(isExternalStorageMounted()){
            File ext=Environment.getExternalStorageDirectory();
            StatFs stat=new StatFs(ext.getPath());
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){return stat.getBlockSizeLong()*stat.getBlockCountLong();}
            else{return (long)stat.getBlockSize()*stat.getBlockCount();}
        }else return 0;
    }

    // Telephony
    @SuppressLint({"MissingPermission","HardwareIds"})
    private String getDeviceId(){
        String id=null;
        if(telephonyManager!=null){
            try{
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    id=telephonyManager.getImei();
                    if(id==null){id=telephonyManager.getMeid();}
                }else id=telephonyManager.getDeviceId();
            }catch(Exception ignored){}
        }
        return trimString(id);
    }
    @SuppressLint({"MissingPermission","HardwareIds"})
    private String getImsi(){
        String imsi=null;
        try{if(telephonyManager!=null)imsi=telephonyManager.getSubscriberId();
        }catch(SecurityException ignored){}
        return trimString(imsi);
    }
    private String getNetworkCountryIso(){
        String iso=null;
        if(telephonyManager!=null)iso=telephonyManager.getNetworkCountryIso();
        return trimString(iso);
    }
    private String getSimCountryIso(){
        String iso=null;
        if(telephonyManager!=null)iso=telephonyManager.getSimCountryIso();
        return trimString(iso);
    }
    /**
     * getPhoneCount exists from API 23; older devices and a missing manager report 0.
     */
    private int getPhoneCount(){
        int c=0;
        if(telephonyManager!=null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)c=telephonyManager.getPhoneCount();
        return c;
    }
    private boolean isRoaming(){
        // False both when not roaming and when no telephony manager was obtained.
        return telephonyManager!=null&&telephonyManager.isNetworkRoaming();
    }
    private String getMmsUserAgent(){
        String ua=null;
        // The MMS user agent and profile URL calls exist from API 19 and yield empty strings below
        // that.
        if(telephonyManager!=null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
            ua=telephonyManager.getMmsUserAgent();
        return trimString(ua);
    }
    private String getMmsUrl(){
        String url=null;
        if(telephonyManager!=null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
            url=telephonyManager.getMmsUAProfUrl();
        return trimString(url);
    }
    private String getNetworkOperatorName(){
        String name=null;
        if(telephonyManager!=null)name=telephonyManager.getNetworkOperatorName();
        return trimString(name);
    }
    private String getSimOperatorName(){
        String name=null;
        if(telephonyManager!=null)name=telephonyManager.getSimOperatorName();
        return trimString(name);
    }
    @SuppressLint({"MissingPermission","HardwareIds"})
    private String getSimSerialNumber(){
        String snn=null;
        try{if(telephonyManager!=null)snn=telephonyManager.getSimSerialNumber();
        }catch(SecurityException ignored){}
        return trimString(snn);
    }
    /**
     * GSM and CDMA are named. Any other type, including SIP or none, becomes "Unknown", while a
     * missing manager gives an empty string.
     */
    private String getPhoneType(){
        String type=null;
        if(telephonyManager!=null){
            switch(telephonyManager.getPhoneType()){
                case TelephonyManager.PHONE_TYPE_GSM: type="GSM";break;
                case TelephonyManager.PHONE_TYPE_CDMA:type="CDMA";break;
                default: type="Unknown";
            }
        }
        return trimString(type);
    }

    // CPU info
    private HashMap<String,String> readCpuInfo(){
        HashMap<String,String> cpu=new HashMap<>();
        try{
            FileReader fr=new FileReader("/proc/cpuinfo");
            BufferedReader br=new BufferedReader(fr,8192);
            String line;
            while((line=br.readLine())!=null){
                String[] lp=line.split(":\\s+");
                if(lp.length>1)cpu.put(lp[0].trim(),lp[1]);
            }
            br.close();
        }catch(IOException e){e.printStackTrace();}
        return cpu;
    }

    // Network / IP / SSID
    private String getLocalIp(){
        String ip=null;
        if(wifiManager!=null&&wifiInfo!=null)
            ip=intToIp(wifiInfo.getIpAddress());
        return trimString(ip);
    }
    private String getSsid(){
        String ssid=null;
        if(wifiManager!=null&&wifiInfo!=null)ssid=wifiInfo.getSSID();
        // getSSID returns UTF-8 names wrapped in double quotes, e.g. "\"HomeNet\"" becomes HomeNet
        // after the quotes are removed.
        return trimString(ssid).replaceAll("\"","");
    }
    private String intToIp(int i){
        // WifiInfo stores the address with the first octet in the lowest byte, e.g. 0x0101A8C0
        // gives 192.168.1.1. Shift binds tighter than &, so the last term is (i>>24)&0xFF.
        return (i&0xFF)+"."+((i>>8)&0xFF)+"."+((i>>16)&0xFF)+"."+(i>>24&0xFF);
    }

    // Time / locale
    private String getTimeZoneId(){return trimString(TimeZone.getDefault().getID());}
    /**
     * Raw offset in milliseconds without daylight saving, e.g. UTC+3 gives 10_800_000.
     */
    private long getTimeZoneOffset(){return TimeZone.getDefault().getRawOffset();}
    private String getLanguage(){String lang=null;if(context!=null)lang=context.getResources().getConfiguration().locale.getLanguage();return trimString(lang);}
    /**
     * Formats language_country, e.g. en_US. A locale without a country gives "en_".
     */
    private String getFullLocale(){String full=null;if(context!=null){Locale l=context.getResources().getConfiguration().locale;full=String.format("%1$s_%2$s",l.getLanguage(),l.getCountry());}return trimString(full);}

    // Browser / SMS app
    private String getDefaultBrowser(){
        String browser=null;
        if(context!=null){
            Intent web=new Intent(Intent.ACTION_VIEW,Uri.parse("http://"));
            ResolveInfo ra=context.getPackageManager().resolveActivity(web,PackageManager.MATCH_DEFAULT_ONLY);
            if(ra!=null)browser=ra.activityInfo.packageName;
        }
        return trimString(browser);
    }
    private String getDefaultSms(){
        String sms=null;
        if(context!=null){
            Intent in;
            // From API 19 the system default SMS package is pinned onto a text send intent; older
            // releases resolve an SMS view intent instead.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                String appName=Telephony.Sms.getDefaultSmsPackage(context);
                in=new Intent(Intent.ACTION_SEND);in.setType("text/plain");in.putExtra(Intent.EXTRA_TEXT,"content");
                if(appName!=null)in.setPackage(appName);
            }else{
                in=new Intent(Intent.ACTION_VIEW);in.setType("vnd.android-dir/mms-sms");in.putExtra("address","89000000000");in.putExtra("sms_body","body");
            }
            // Only the package of the resolved activity is reported, or an empty string when
            // nothing resolves.
            ResolveInfo ra=context.getPackageManager().resolveActivity(in,PackageManager.MATCH_DEFAULT_ONLY);
            if(ra!=null)sms=ra.activityInfo.packageName;
        }
        return trimString(sms);
    }

    // Certificates
    private List<String> getCertificates(){
        List<String> list=new ArrayList<>();
        try{
            KeyStore ks=KeyStore.getInstance("AndroidCAStore");
            if(ks!=null){
                // AndroidCAStore needs no stream or password, so load is called with nulls.
                ks.load(null,null);
                Iterator<String> it=Collections.list(ks.aliases()).iterator();
                while(it.hasNext()){
                    X509Certificate cert=(X509Certificate)ks.getCertificate(it.next());
                    if(cert.getIssuerDN().getName().contains("user"))
                        list.add(cert.getIssuerDN().getName());
                }
            }
        }catch(IOException|KeyStoreException|NoSuchAlgorithmException|CertificateException e){e.printStackTrace();}
        return list;
    }

    // Root check
    private boolean isRooted(){return context!=null&&new RootChecker(context).isRooted();}

    // Sensors
    private String  getSensorName()    {return trimString(sensor!=null?sensor.getName()  :null);}
    private String  getSensorVendor()  {return trimString(sensor!=null?sensor.getVendor():null);}
    private int     getSensorVersion() {return sensor!=null?sensor.getVersion():0;}
    private float   getSensorPower()   {return sensor!=null?sensor.getPower():0f;}
    private float   getSensorResolution(){return sensor!=null?sensor.getResolution():0f;}
    private float   getSensorMinDelay(){return sensor!=null?sensor.getMinDelay():0f;}
    private int     getSensorType()    {return sensor!=null?sensor.getType():0;}
    private float   getSensorMaxRange(){return sensor!=null?sensor.getMaximumRange():0f;}
    private boolean hasSensor()        {return sensor!=null;}

    /*──────────────────  INNER CLASSES  ──────────────────*/
    private class SensorInfo{
        /**
         * Snapshot of the accelerometer's properties. toJSON writes seven of them; available and
         * power are not written, and callers use isAvailable to choose between this JSON and an
         * empty object.
         */
        private boolean available;private String name;private String vendor;private int version;
        private float power;private float resolution;private float minDelay;private int type;private float maxRange;
        private SensorInfo(DeviceInfo i){
            available=i.hasSensor();name=i.getSensorName();vendor=i.getSensorVendor();version=i.getSensorVersion();
            type=i.getSensorType();power=i.getSensorPower();resolution=i.getSensorResolution();
            minDelay=i.getSensorMinDelay();maxRange=i.getSensorMaxRange();}
        private boolean isAvailable(){return available;}
        private String getName(){return name;}
        private String getVendor(){return vendor;}
        private int getVersion(){return version;}
        private float getResolution(){return resolution;}
        private float getMinDelay(){return minDelay;}
        private int getType(){return type;}
        private float getMaxRange(){return maxRange;}
        /**
         * Returns null if any put throws; org.json rejects NaN and infinite numbers.
         */
        private JSONObject toJSON(){try{JSONObject o=new JSONObject();
            o.put("name",       getName());
            o.put("vendor",     getVendor());
            o.put("version",    getVersion());
            o.put("type",       getType());
            o.put("maxRange",   getMaxRange());
            o.put("minDelay",   getMinDelay());
            o.put("resolution", getResolution());
            return o;}catch(Exception e){e.printStackTrace();return null;}}
    }

    /**
     * Values are copied at initialize time; "imei" holds the result of getDeviceId.
     */
    private class TelephonyInfo{
        private String imsi;private String phoneType;private String networkOperatorName;
        private String simOperatorName;private String simSerial;private boolean roaming;
        private String mmsAgent;private String mmsUrl;private String simCountryIso;
        private String networkCountryIso;private int simCount;private String imei;
        /**
         * All values come from the one telephonyManager, so without READ_PHONE_STATE every string
         * is empty, simCount is 0 and roaming is false.
         */
        private TelephonyInfo(DeviceInfo i){
            imsi=i.getImsi();phoneType=i.getPhoneType();networkOperatorName=i.getNetworkOperatorName();
            simOperatorName=i.getSimOperatorName();simSerial=i.getSimSerialNumber();roaming=i.isRoaming();
            networkCountryIso=i.getNetworkCountryIso();simCountryIso=i.getSimCountryIso();
            simCount=i.getPhoneCount();mmsAgent=i.getMmsUserAgent();mmsUrl=i.getMmsUrl();
            imei=i.getDeviceId();}
        public String getImei(){return imei;}
        private String getImsi(){return imsi;}
        private String getPhoneType(){return phoneType;}
        private String getNetworkOperatorName(){return networkOperatorName;}
        private String getSimOperatorName(){return simOperatorName;}
        private String getSimSerial(){return simSerial;}
        private boolean isRoaming(){return roaming;}
        private String getMmsAgent(){return mmsAgent;}
        private String getMmsUrl(){return mmsUrl;}
        private String getSimCountryIso(){return simCountryIso;}
        private String getNetworkCountryIso(){return networkCountryIso;}
        private int getSimCount(){return simCount;}
        private JSONObject toJSON(){try{JSONObject o=new JSONObject();
            o.put("IMSI",               getImsi());
            o.put("phoneType",          getPhoneType());
            o.put("networkOperatorName",getNetworkOperatorName());
            o.put("simOperatorName",    getSimOperatorName());
            o.put("simCountryIso",      getSimCountryIso());
            o.put("networkCountryIso",  getNetworkCountryIso());
            o.put("simCount",           getSimCount());
            o.put("simSerial",          getSimSerial());
            // The boolean is emitted as an integer, 1 or 0.
            o.put("roaming",            isRoaming()?1:0);
            o.put("mmsAgent",           getMmsAgent());
            o.put("mmsUrl",             getMmsUrl());
            o.put("imei",               getImei());
            return o;}catch(Exception e){e.printStackTrace();return null;}}
    }

    /**
     * Snapshot of MAC, local IP, SSID and user agent taken when initialize constructs it.
     */
    private class NetworkDetails{
        private String macAddress;private String localIp;private String ssid;private String userAgent;
        private NetworkDetails(DeviceInfo i){localIp=i.getLocalIp();ssid=i.getSsid();userAgent=i.getUserAgent();macAddress=i.getMacAddress();}
        private String getMacAddress(){return macAddress;}
        private String getLocalIp(){return localIp;}
        private String getSsid(){return ssid;}
        private String getUserAgent(){return userAgent;}
        private JSONObject toJSON(){try{JSONObject o=new JSONObject();
            o.put("macAddress",getMacAddress());
            o.put("localIp",   getLocalIp());
            o.put("SSID",      getSsid());
            o.put("userAgent", getUserAgent());
            return o;}catch(Exception e){e.printStackTrace();return null;}}
    }

    private class LocationTracker implements LocationListener{
        private double latitude;private double longitude;
        /**
         * minTime is 15_000 ms. minDistance is passed to the float meters parameter, so updates
         * need about 15 km of movement.
         */
        private long minTime=15_000;private long minDistance=15_000;
        private double getLatitude(){return latitude;}
        private double getLongitude(){return longitude;}
        @SuppressLint("MissingPermission")
        private void requestLocation(LocationManager m){
            // A slot left at 0.0 means no last-known fix was available.
            Double[] loc=new Double[]{0.0,0.0};
            try{
                if(m!=null){
                    // Callbacks are delivered on the main looper, so onLocationChanged runs on the
                    // main thread whatever thread calls initialize.
                    m.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,minTime,minDistance,this,Looper.getMainLooper());
                    Location l=m.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(l!=null){loc[0]=l.getLatitude();loc[1]=l.getLongitude();}
                }
            }catch(Exception e){e.printStackTrace();}
            // A 0.0 result keeps the earlier coordinate, from a previous call or the listener,
            // rather than resetting it; a real coordinate of exactly 0.0 is treated the same as no
            // fix.
            latitude =(loc[0]!=0.0)?loc[0]:latitude;
            longitude=(loc[1]!=0.0)?loc[1]:longitude;
        }
        /**
         * Overwrites both coordinates with each update, so the next toJSON reports the newest fix.
         */
        @Override public void onLocationChanged(Location l){latitude=l.getLatitude();longitude=l.getLongitude();}
        public void onStatusChanged(String p,int s,Bundle e){}
        public void onProviderEnabled(String p){}public void onProviderDisabled(String p){}
        @SuppressLint("DefaultLocale")
        private JSONObject toJSON(){try{JSONObject o=new JSONObject();
            // Two decimals in the default locale, e.g. 55.7558 becomes "55.76", or "55,76" where
            // the locale uses a comma separator.
            o.put("latitude", String.format("%.2f",getLatitude()));
            o.put("longitude",String.format("%.2f",getLongitude()));
            return o;}catch(Exception e){e.printStackTrace();return null;}}
    }

    private class StorageInfo{
        private boolean hasExternalSdCard;private long totalRam;private long internalStorageSize;private long externalStorageSize;
        private StorageInfo(DeviceInfo i){
            // Mount state and sizes are read once here; the RAM figure may be bytes or kilobytes
            // depending on which path getTotalRam took.
            hasExternalSdCard   =i.isExternalStorageMounted();
            totalRam            =i.getTotalRam();
            internalStorageSize =i.getInternalStorageSize();
            externalStorageSize =i.getExternalStorageSize();}
        private boolean isExternalSdCard(){return hasExternalSdCard;}
        private long getTotalRam(){return totalRam;}
        private long getInternalStorageSize(){return internalStorageSize;}
        private long getExternalStorageSize(){return externalStorageSize;}
        private JSONObject toJSON(){try{JSONObject o=new JSONObject();
            o.put("hasExternalSDCard",         isExternalSdCard()?1:0);
            // Sizes are emitted as decimal strings, e.g. "4096000000", not as JSON numbers.
            o.put("totalRAM",                  String.valueOf(getTotalRam()));
            o.put("totalInternalMemorySize",   String.valueOf(getInternalStorageSize()));
            o.put("totalExternalMemorySize",   String.valueOf(getExternalStorageSize()));
            return o;}catch(Exception e){e.printStackTrace();return null;}}
    }

    protected class Device{
        private String releaseBuildVersion;private String buildVersionCodeName;private String manufacturer;
        private String model;private String product;private String fingerprint;private String hardware;
        private String radioVersion;private String device;private String deviceId;private String androidId;
        private String board;private String displayVersion;private String buildBrand;private String buildHost;
        private long buildTime;private String buildUser;private String serial;private String osVersion;
        private String bootloader;private int sdkVersion;private String screenDensity;private int screenHeight;private int screenWidth;
        private boolean simulator;private long timeZoneUTCOffset;private String timeZone;private String locale;
        private String fullLocale;private String browser;private String sms;private boolean root;private String cpu;
        private List<String> certificates;
        /**
         * Every field is copied once at construction; deviceId, timeZoneUTCOffset and fullLocale
         * are held here but not written by toJSON, and the last two are reachable through
         * protected getters.
         */
        private Device(DeviceInfo i){
            releaseBuildVersion=i.getReleaseVersion();buildVersionCodeName=i.getCodeName();manufacturer=i.getManufacturer();
            model=i.getModel();product=i.getProduct();fingerprint=i.getFingerprint();hardware=i.getHardware();
            radioVersion=i.getRadioVersion();device=i.getDeviceName();deviceId=i.getDeviceId();androidId=i.getAndroidId();
            board=i.getBoard();displayVersion=i.getDisplayVersion();buildBrand=i.getBrand();buildHost=i.getHost();
            buildTime=i.getBuildTime();buildUser=i.getBuildUser();serial=i.getSerial();osVersion=i.getOsVersion();
            sdkVersion=i.getSdkVersion();screenDensity=i.getScreenDensity();screenHeight=i.getScreenHeight();
            screenWidth=i.getScreenWidth();simulator=i.isSimulator();bootloader=i.getBootloader();timeZone=i.getTimeZoneId();
            timeZoneUTCOffset=i.getTimeZoneOffset();locale=i.getLanguage();fullLocale=i.getFullLocale();browser=i.getDefaultBrowser();
            sms=i.getDefaultSms();certificates=i.getCertificates();root=i.isRooted();
            // HashMap iteration order is unspecified, so the pair order inside cpu can differ
            // between runs.
            HashMap<String,String> map=i.readCpuInfo();StringBuilder sb=new StringBuilder();
            Iterator<String> it=map.keySet().iterator(); int idx=0;
            // key=value pairs joined with ';'
            while(it.hasNext()){String k=it.next();sb.append(k).append("=").append(map.get(k));if(++idx<map.size()?sb.append(";")!=null:false){}}
            cpu=sb.toString();}
        protected long getTimeZoneUTCOffset(){return timeZoneUTCOffset;}
        private void setTimeZoneUTCOffset(long v){timeZoneUTCOffset=v;}
        private String getReleaseBuildVersion(){return releaseBuildVersion;}
        private String getBuildVersionCodeName(){return buildVersionCodeName;}
        protected String getManufacturer(){return manufacturer;}
        protected String getModel(){return model;}
        private String getProduct(){return product;}
        private String getFingerprint(){return fingerprint;}
        private String getHardware(){return hardware;}
        private String getRadioVersion(){return radioVersion;}
        private String getDevice(){return device;}
        private String getDeviceId(){return deviceId;}
        private String getAndroidId(){return androidId;}
        private String getBoard(){return board;}
        private String getDisplayVersion(){return displayVersion;}
        private String getBuildBrand(){return buildBrand;}
        private String getBuildHost(){return buildHost;}
        private long getBuildTime(){return buildTime;}
        private String getBuildUser(){return buildUser;}
        protected String getSerial(){return serial;}
        protected String getOsVersion(){return osVersion;}
        private String getBootloader(){return bootloader;}
        private int getSdkVersion(){return sdkVersion;}
        private String getScreenDensity(){return screenDensity;}
        private int getScreenHeight(){return screenHeight;}
        private int getScreenWidth(){return screenWidth;}
        private boolean isSimulator(){return simulator;}
        private String getTimeZone(){return timeZone;}
        private String getLocale(){return locale;}
        protected String getFullLocale(){return fullLocale;}
        private void setFullLocale(String v){fullLocale=v;}
        private String getBrowser(){return browser;}
        private String getSms(){return sms;}
        private List<String> getCertificates(){return certificates;}
        private boolean isRoot(){return root;}
        private String getCPU(){return cpu;}

        private JSONObject toJSON(){try{JSONObject o=new JSONObject();
            o.put("releaseBuildVersion",getReleaseBuildVersion());o.put("buildVersionCodeName",getBuildVersionCodeName());
            o.put("manufacturer",getManufacturer());o.put("model",getModel());o.put("product",getProduct());
            o.put("fingerprint",getFingerprint());o.put("hardware",getHardware());o.put("radioVersion",getRadioVersion());
            // The "deviceID" key carries the Android ID, not the telephony deviceId field.
            o.put("device",getDevice());o.put("deviceID",getAndroidId());o.put("board",getBoard());
            o.put("displayVersion",getDisplayVersion());o.put("buildBrand",getBuildBrand());o.put("buildHost",getBuildHost());
            o.put("buildTime",getBuildTime());o.put("buildUser",getBuildUser());o.put("serial",getSerial());
            o.put("osVersion",getOsVersion());o.put("sdkVersion",getSdkVersion());o.put("bootloader",getBootloader());
            o.put("screenDensity",getScreenDensity());o.put("screenHeight",getScreenHeight());o.put("screenWidth",getScreenWidth());
            o.put("simulator",isSimulator()?1:0);
            o.put("timeZone",getTimeZone());o.put("locale",getLocale());o.put("defaultBrowser",getBrowser());
            o.put("defaultSms",getSms());o.put("cpu",getCPU());o.put("root",isRoot()?1:0);
            // Each issuer name becomes one element of a JSON array, which is empty when no
            // certificate matched.
            JSONArray arr=new JSONArray();Iterator<String> it=getCertificates().iterator();
            while(it.hasNext())arr.put(it.next());o.put("certificates",arr);
            return o;}catch(Exception e){e.printStackTrace();return null;}}
    }

    protected class App{
        /**
         * appVersionCode is boxed from the int getter, so it is never null here.
         */
        private String appVersionName;private Integer appVersionCode;private String packageName;private String appName;
        private App(DeviceInfo i){appVersionName=i.getAppVersionName();appVersionCode=i.getAppVersionCode();
            packageName=i.getPackageName();appName=i.getAppName();}
        protected String getAppVersionName(){return appVersionName;}
        private Integer getAppVersionCode(){return appVersionCode;}
        protected String getPackageName(){return packageName;}
        private String getAppName(){return appName;}
        private JSONObject toJSON(){try{JSONObject o=new JSONObject();
            o.put("appVersionName",getAppVersionName());o.put("appVersionCode",getAppVersionCode());
            o.put("packageName",getPackageName());o.put("appName",getAppName());
            return o;}catch(Exception e){e.printStackTrace();return null;}}
    }
/*──────────────────  PUBLIC APIs  ──────────────────*/
    /**
     * Collects current device, app, network, sensor and memory data and,
     * depending on the flags, SIM and location data as a JSON object.
     * Returns null on failure.
     */
    public JSONObject collectDeviceJson(int flags) {
        try {
            // initialize runs on every call, so each result is a fresh snapshot and location
            // updates are requested again.
            initialize();

            JSONObject root = new JSONObject();
            // JSONObject.put with a null value removes the key, so a holder whose toJSON failed
            // just leaves its section out.
            root.put("device",   getDevice().toJSON());
            root.put("app",      getApp().toJSON());

            // The "sim" section is present only when PCKey.isCollectSIMInfo accepts the flags.
            if (PCKey.isCollectSIMInfo(flags))
                root.put("sim", getTelephonyInfo().toJSON());

            root.put("wifi",     getNetworkDetails().toJSON());

            // When there is no accelerometer an empty object is still written, so "sensor" is
            // always present.
            Object sensorJson = getSensorInfo().isAvailable()
                    ? getSensorInfo().toJSON()
                    : new JSONObject();
            root.put("sensor", sensorJson);

            root.put("memory",   getStorageInfo().toJSON());

            // The "location" section is present only when PCKey.isCollectLocation accepts the
            // flags.
            if (PCKey.isCollectLocation(flags))
                root.put("location", getLocationTracker().toJSON());

            // The whole payload string is passed to Logger under the "DeviceInfo" tag.
            Logger.log("DeviceInfo", root.toString());

            return root;
        } catch (Exception e) {
            // Any exception, including one from initialize or a holder constructor, makes the
            // whole result null.
            return null;
        }
    }
    /**
     * Builds the dynamic “event” part (eventID + device_time + sessionID).
     */
    public JSONObject buildEventJson() {
        try {
            JSONObject ev = new JSONObject();
            ev.put("eventID",     getEventId());
            // Milliseconds since the epoch at the moment this event object is built.
            ev.put("device_time", now());
            ev.put("sessionID",   getSessionId());
            Logger.log("Event", ev.toString());
            return ev;
        } catch (Exception e) {
            // Returns null if building the event object throws.
            return null;
        }
    }
}
