/*
 * Routes a WebView's traffic through a given HTTP proxy by reaching into platform internals with
 * reflection, choosing the technique by Android API level. setProxy is the entry point; lower
 * levels patch the WebView's own network objects, while higher levels set JVM proxy properties and
 * then hand a PROXY_CHANGE intent directly to each registered receiver whose class name contains
 * ProxyChangeListener. A fixed list of hosts, expanded once in the static block into two string
 * formats, is passed along so those hosts skip the proxy. The variants report the reflection
 * errors they catch by returning false rather than throwing.
 */
package de.zallarex.video.tv.cast.browser.dlna.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import de.zallarex.video.tv.cast.browser.dlna.MainActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;

public class ProxyTools {
    /**
     * Hosts that skip the proxy; an entry starting with a dot becomes a wildcard for all its
     * subdomains in the pipe form built below, while other entries name a single host. Entries are
     * appended in order, and a repeated entry is copied again rather than merged.
     */
    public static final String[]    BYPASS_PROXY        = new String[] { ".doubleverify.com", ".w55c.net", ".opensubtitles.org", ".mopub.com", ".mobfox.com", ".jumptap.com", ".aarki.net", ".rfihub.com", ".medialytics.com", ".mydas.mobi", ".adsafeprotected.com",
            ".googlesyndication.com", ".celtra.com", ".ib-ibi.com", ".insightexpressai.com", ".vizu.com", ".admathhd.com", ".scorecardresearch.com", ".lfstmedia.com", ".justad.mobi", ".ubimo.com", ".bluekai.com", ".flashtalking.com", ".adnxtr.com", ".tresensa.com",
            ".iasds01.com", ".google-analytics.com", ".applift.com", ".king.com", ".quality-ueser-converts.com", ".turn.com", ".doubleclick.net", ".millennialmedia.com", ".moatads.com", ".betrad.com", ".amgdgt.com", ".rlcdn.com", "ads-bidder-api.twitter.com",
            "ads.yahoo.com", "suggestqueries.google.com", ".bkrtx.com", ".serving-sys.com", ".liftoff.io", ".motrixi.com", ".w55c.net", ".adnxs.com", ".amazon-adsystem.com", ".ipredictive.com", ".rundsp.com", ".runadtag.com", ".doubleverify.com", ".openx.net",
            ".unicornmedia.com", ".measurementapi.com", ".bidsystem.com", ".advertising.com", ".inmobi.com", ".mxptint.net", ".fiksu.com", ".avocarrot.com", ".inmobicdn.net", ".nexage.com" };

    /**
     * Both strings are built from the same list. The pipe-separated wildcard form goes to the
     * http.nonProxyHosts property. The comma-separated form goes to ProxyProperties and to
     * ProxyInfo.
     */
    private static String nonProxyHostsRule             = "localhost|127.0.0.1";
    private static String proxyBypassList               = "localhost,127.0.0.1";

    static {
        // Runs once when the class loads, so both strings are complete before any setProxy call
        // reads them.
        for (final String rule : BYPASS_PROXY){
            proxyBypassList = proxyBypassList+ "," + rule;
            // Worked example: ".doubleclick.net" adds ",.doubleclick.net" to the comma list and
            // "|*.doubleclick.net" to the pipe list, while "ads.yahoo.com" adds "|ads.yahoo.com"
            // with no star.
            if (rule.startsWith(".")) {
                nonProxyHostsRule = nonProxyHostsRule + "|*" + rule;
            }
            else {
                nonProxyHostsRule = nonProxyHostsRule + "|" + rule;
            }
        }

    }

    /**
     * These are process-wide system properties read by Java networking code anywhere in the app,
     * not only by the WebView. Only the HTTP proxy host and port are set, and the HTTPS exclusion
     * list is the single wildcard "*".
     */
    private static void setSystemProxy(final String host, final int port) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", "" + port);
        System.setProperty("http.nonProxyHosts", nonProxyHostsRule);
        System.setProperty("https.nonProxyHosts", "*");
    }

    /**
     * Temporarily lifts access checks so a private field can be read, then puts the earlier
     * accessible flag back. If reading throws, the flag is not restored.
     */
    private static Object getFieldValue(final Field field, final Object receiver) throws IllegalArgumentException, IllegalAccessException {
        final boolean wasAccessible = field.isAccessible();
        field.setAccessible(true);
        final Object value = field.get(receiver);
        field.setAccessible(wasAccessible);
        return value;
    }

    /**
     * Picks one variant by SDK_INT, tested from lowest to highest: up to 13 uses Network, 14 to 15
     * the bridge reached from WebView, 16 to 18 the bridge reached from WebViewClassic, 19 to 20
     * receivers with a bare intent, and 21 and up receivers with a ProxyInfo extra; e.g. SDK 17
     * runs setProxyViaWebViewClassic. applicationClassName is used only by the two receiver
     * variants, and it must name a class with a public mLoadedApk field, declared or inherited, of
     * which the application context is an instance.
     */
    public static boolean setProxy(final WebView webView, final String host, final int port, final String applicationClassName) {
        return Build.VERSION.SDK_INT<=13 ? setProxyViaNetwork(webView, host, port) :
               Build.VERSION.SDK_INT<=15 ? setProxyViaBridge(webView, host, port)   :
               Build.VERSION.SDK_INT<=18 ? setProxyViaWebViewClassic(webView, host, port)   :
               Build.VERSION.SDK_INT>20  ? setProxyViaReceiversWithProxyInfo(webView, host, port, applicationClassName)  :
                                              setProxyViaReceivers(webView, host, port, applicationClassName);
    }

    /**
     * Gets the object returned by android.webkit.Network.getInstance for the WebView's context,
     * reads its mRequestQueue, and overwrites that queue's mProxyHost field with an HttpHost for
     * host and port. No bypass list is applied on this path, and result stays false on every early
     * exit.
     */
    private static boolean setProxyViaNetwork(final WebView webView, final String host, final int port) {
        boolean result = false;
        final HttpHost proxyServer = new HttpHost(host, port);
        Class networkClass = null;
        Object networkObj = null;
        try {
            networkClass = Class.forName("android.webkit.Network");
            if (networkClass == null) {
                Log.e("ProxyTools", "failed to get class for android.webkit.Network");
                return result;
            }
            final Method getInstanceMethod = networkClass.getMethod("getInstance", Context.class);
            if (getInstanceMethod == null) {
                Log.e("ProxyTools", "failed to get getInstance method");
            }
            networkObj = getInstanceMethod.invoke(networkClass, webView.getContext());
        }
        catch (Exception ex) {
            Log.e("ProxyTools", "error getting network: " + ex);
            return result;
        }
        // A null network object is only logged, and the method returns false.
        if (networkObj == null) {
            Log.e("ProxyTools", "error getting network: network is null");
        }
        else {
            Object requestQueueObject;
            try {
                requestQueueObject = getFieldValue(networkClass.getDeclaredField("mRequestQueue"), networkObj);
            }
            catch (Exception ex2) {
                Log.e("ProxyTools", "error getting field value");
                return result;
            }
            // A null request queue is likewise only logged, leaving result false.
            if (requestQueueObject == null) {
                Log.e("ProxyTools", "Request queue is null");
            }
            else {
                Field proxyHostField = null;
                try {
                    final Class requestQueueClass = Class.forName("android.net.http.RequestQueue");
                    proxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
                }
                catch (Exception ex3) {
                    Log.e("ProxyTools", "error getting proxy host field");
                    return result;
                }
                // The earlier access flag is restored in finally, whether the write succeeded or
                // failed.
                final boolean wasAccessible = proxyHostField.isAccessible();
                try {
                    proxyHostField.setAccessible(true);
                    proxyHostField.set(requestQueueObject, proxyServer);
                }
                catch (Exception ex4) {
                    Log.e("ProxyTools", "error setting proxy host");
                    return result;
                }
                finally {
                    proxyHostField.setAccessible(wasAccessible);
                }
                // The only place result becomes true, after the proxy host field was written.
                result = true;
            }
        }
        return result;
    }

    /**
     * Walks WebView to mWebViewCore to mBrowserFrame to sJavaBridge, then calls the bridge's
     * updateProxy with a ProxyProperties built from host, port and the comma bypass list. Any
     * exception along the chain, such as a missing class, field or method, is caught and yields
     * false.
     */
    private static boolean setProxyViaBridge(final WebView webView, final String host, final int port) {
        boolean result = true;
        try {
            final Class jWebCoreJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            final Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            final Method updateProxyMethod = jWebCoreJavaBridgeClass.getDeclaredMethod("updateProxy", new Class[] { proxyPropertiesClass });
            final Class webViewClass = Class.forName("android.webkit.WebView");
            final Field mWebViewCoreField = webViewClass.getDeclaredField("mWebViewCore");
            final Object mWebViewCore = getFieldValue(mWebViewCoreField, webView);
            final Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            final Field mBrowserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
            final Object mBrowserFrame = getFieldValue(mBrowserFrameField, mWebViewCore);
            final Class browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            final Field sJavaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
            final Object bridgeObject = getFieldValue(sJavaBridgeField, mBrowserFrame);
            final Constructor proxyProperties = proxyPropertiesClass.getConstructor(String.class, Integer.TYPE, String.class);
            final Object proxyPropertiesInstance = proxyProperties.newInstance(host, port, proxyBypassList);
            updateProxyMethod.invoke(bridgeObject, proxyPropertiesInstance);
        }
        catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Follows the same chain as setProxyViaBridge, except that mWebViewCore is read from the
     * WebViewClassic object obtained through its fromWebView method rather than from the WebView
     * itself. Any exception along the way yields false.
     */
    private static boolean setProxyViaWebViewClassic(final WebView webView, final String host, final int port) {
        boolean result = true;
        try {
            final Class webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            final Class jWebCoreJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            final Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            // static webviewclassic obj = fromWebView(webview)
            final Method fromWebViewMethod = webViewClassicClass.getDeclaredMethod("fromWebView", new Class[] { Class.forName("android.webkit.WebView") });
            // fromWebView is invoked with a null receiver, so if it were not static the call would
            // throw and the method would return false.
            final Object webViewClassicInstance = fromWebViewMethod.invoke(null, new Object[] { webView });
            // webviewclassic > webviewcore mWebViewCore
            final Field mWebViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
            final Object mWebViewCore = getFieldValue(mWebViewCoreField, webViewClassicInstance);
            // webviewcore > browserframes mBrowserFrame
            final Field mBrowserFrameField = Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame");
            final Object mBrowserFrame = getFieldValue(mBrowserFrameField, mWebViewCore);
            // browserframe > jwebcorejavabridge sJavaBridge
            final Field sJavaBridgeField = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge");
            final Object jWebCoreJavaBridge = getFieldValue(sJavaBridgeField, mBrowserFrame);
            // proxyProperties   public ProxyProperties(String host, int port, String exclList)
            final Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, Integer.TYPE, String.class);
            // method updateProxy(proxyprop)
            final Method updateProxyMethod = jWebCoreJavaBridgeClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);
            // call method to set proxy
            updateProxyMethod.invoke(jWebCoreJavaBridge, proxyPropertiesConstructor.newInstance(host, port, proxyBypassList));
        }
        catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Sets the system properties first, then reads the app's LoadedApk through the mLoadedApk
     * field and walks its mReceivers map, whose values are maps keyed by registered receivers.
     * Each receiver whose class name contains ProxyChangeListener has onReceive called directly
     * with a PROXY_CHANGE intent that carries no extras, so in this variant host and port reach
     * the process only through setSystemProxy.
     */
    @SuppressLint("NewApi")
    private static boolean setProxyViaReceivers(final WebView webView, final String host, final int port, final String applicationClassName) {
        // The properties are set before any reflection, so they stay in place even when the method
        // later returns false.
        setSystemProxy(host, port);
        final Context appContext = webView.getContext().getApplicationContext();
        try {
            final Class appClass = Class.forName(applicationClassName);
            final Field mLoadedApkField = appClass.getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            // appContext is the receiver here, so it must be an instance of applicationClassName,
            // or Field.get throws IllegalArgumentException, which is caught below.
            final Object loadedApk = mLoadedApkField.get(appContext);
            final Class loadedApkClass = Class.forName("android.app.LoadedApk");
            final Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            final ArrayMap receivers = (ArrayMap) mReceiversField.get(loadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((ArrayMap) receiverMap).keySet()) {
                    final Class clazz = receiver.getClass();
                    // Matching is by substring of the class name, and every match in every inner
                    // map is invoked; true is returned even when nothing matched.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        final Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        final Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        // The listener receives the static MainActivity.context, not appContext.
                        onReceiveMethod.invoke(receiver, new Object[] { MainActivity.context, intent });
                    }
                }
            }
            return true;
        }
        catch (ClassNotFoundException e) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            sw.toString();
        }
        catch (NoSuchFieldException e2) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e2.printStackTrace(pw);
            sw.toString();
        }
        catch (IllegalAccessException e3) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e3.printStackTrace(pw);
            sw.toString();
        }
        catch (IllegalArgumentException e4) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e4.printStackTrace(pw);
            sw.toString();
        }
        catch (NoSuchMethodException e5) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e5.printStackTrace(pw);
            sw.toString();
        }
        catch (InvocationTargetException e6) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e6.printStackTrace(pw);
            sw.toString();
        }
        // Reached only after one of the caught reflection exceptions; other runtime exceptions,
        // such as a failed ArrayMap cast, propagate to the caller.
        return false;
    }

    /**
     * Walks the same LoadedApk receiver maps as setProxyViaReceivers, but each matching listener's
     * intent also carries a "proxy" extra: a ProxyInfo built reflectively from host, port and the
     * comma bypass list.
     */
    @SuppressLint("NewApi")
    private static boolean setProxyViaReceiversWithProxyInfo(final WebView webView, final String host, final int port, final String applicationClassName) {
        // As in the other receiver variant, the system properties stay set even if the reflection
        // below fails.
        setSystemProxy(host, port);
        final Context appContext = webView.getContext().getApplicationContext();
        try {
            final Class appClass = Class.forName(applicationClassName);
            final Field mLoadedApkField = appClass.getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            final Object loadedApk = mLoadedApkField.get(appContext);
            final Class loadedApkClass = Class.forName("android.app.LoadedApk");
            final Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            final ArrayMap receivers = (ArrayMap) mReceiversField.get(loadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((ArrayMap) receiverMap).keySet()) {
                    final Class clazz = receiver.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        final Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        final Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        // The ProxyInfo constructor is looked up again for each matching receiver;
                        // a missing class or constructor raises an exception caught below and
                        // yields false.
                        final Constructor<?> proxyInfoConstructor = Class.forName("android.net.ProxyInfo").getConstructor(String.class, Integer.TYPE, String.class);
                        proxyInfoConstructor.setAccessible(true);
                        // The ProxyInfo object must be a Parcelable, since a ClassCastException is
                        // not among the caught types and would propagate.
                        intent.putExtra("proxy", (Parcelable) proxyInfoConstructor.newInstance(host, port, proxyBypassList));
                        onReceiveMethod.invoke(receiver, new Object[] { MainActivity.context, intent });
                    }
                }
            }
            return true;
        }
        catch (ClassNotFoundException e) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            sw.toString();
        }
        catch (NoSuchFieldException e2) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e2.printStackTrace(pw);
            sw.toString();
        }
        catch (IllegalAccessException e3) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e3.printStackTrace(pw);
            sw.toString();
        }
        catch (IllegalArgumentException e4) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e4.printStackTrace(pw);
            sw.toString();
        }
        catch (NoSuchMethodException e5) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e5.printStackTrace(pw);
            sw.toString();
        }
        catch (InvocationTargetException e6) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e6.printStackTrace(pw);
            sw.toString();
        }
        catch (InstantiationException e7) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e7.printStackTrace(pw);
            sw.toString();
        }
        // Also reached on InstantiationException, which only this variant catches, thrown when
        // ProxyInfo cannot be instantiated.
        return false;
    }
}
