package com.velnovel.android.da.service.alert;

/**
 * Fixed lists of package names and network interface names. The arrays are independent and
 * overlap: "com.skype.raider" is in both trackedMediaPackages and voipPackages, and many audio
 * packages are in both mediaPackages and trackedMediaPackages. coreMediaPackages is exactly the
 * first 19 entries of trackedMediaPackages, in the same order, so an edit to one of those entries
 * must be repeated in the other. Only trackedMediaPackages and coreMediaPackages contain
 * "system.media". Variant packages are separate strings, as with "com.hulu.plus.jp" next to
 * "com.hulu.plus". tetheredInterfaces names usb0 and wl0.1 to wl0.4 exactly; any other interface
 * name, such as wl0.5, is not in the list.
 */
public final class DataBufferAppLists
{
    // Media app packages
    public static final String[] mediaPackages =
            {
                    "com.google.android.youtube", // Google Youtube
                    "com.google.android.videos", // Google Movies
                    "com.google.android.apps.maps", // Google Maps
                    "com.google.android.street", // Google Street View
                    "com.google.android.voicesearch", // Google Voice Search
                    "com.google.android.apps.translate", // Google Translate
                    "com.google.android.apps.listen", // Google Listen
                    "com.sec.android.app.videoplayer", // Samsung player
                    "air.WatchESPN", // WatchESPN
                    "net.flixster.android", // Flixster
                    "com.imdb.mobile", // imdb
                    "com.fandango", // fandango
                    "com.aol.mobile.moviefone", // Moviefone
                    "com.netflix.mediaclient", // Netflix
                    "com.rhythmnewmedia.tvdotcom", // tv.com
                    "com.treemolabs.apps.cbsnews", // CBS News
                    "com.gotv.crackle.handset", // Crackle
                    "com.hulu.plus", // Hulu Plus
                    "com.hulu.plus.jp", // Hulu Plus
                    "com.HBO", // HBO GO
                    "com.playon.playonapp", // Play On
                    "com.orbnetworks.android.orblive", // Orb Live
                    "com.orbnetworks.android.orblivefreenew", // Orb Live
                    "com.gzero.filmon", // Filmon
                    "com.motorola.videoplayer",
                    "com.google.android.gallery3d",
                    "com.mobitv.client.tmobiletvhd",
                    "com.mobitv.client.tmobiletv",
                    "com.mobitv.tablet.tmobiletv",
                    "com.mobitv.client.mobitv",
                    "com.rdio.android.ui", // Rdio
                    "com.jangomobile.android", // Jango
                    "com.grooveshark.android.v1", // Grooveshark
                    "com.rhapsody", // Rhapsody
                    "com.avaw.luklukpro", // Lukluk Pro Music player
                    "com.pandora.android", // Pandora
                    "tunein.player", // TuneIn Radio
                    "radiotime.player", // TuneIn Radio - alt
                    "com.slacker.radio", // Slacker Radio
                    "com.android.DroidLivePlayer", // Radio Player
                    "mediau_full.player", // Radio Player
                    "net.uloops.android_full", // uloops radio player
                    "com.scannerradio", // Scanner Radio
                    "com.audioaddict.di", // Digitally imported
                    "com.audioaddict.jr", // DI Junior
                    "com.audioaddict.sky", // DI Sky
                    "com.imbc.mini", // iMBC
                    "com.radioin", // radioin
                    "com.stitcher.app", // stitcher
                    "com.airkast.espn", // ESPN Radio
                    "com.spotify.mobile",
                    "com.mog" // Mog
            };

    // Tethering network interfaces
    public static final String[] tetheredInterfaces = {"usb0", "wl0.1", "wl0.2", "wl0.3", "wl0.4"};

    // Tracked media and streaming app packages
    public static final String[] trackedMediaPackages =
            {
                    "system.media", 								// System media usage
                    "com.netflix.mediaclient", 						// Netflix
                    "com.google.android.youtube", 					// Google Youtube
                    "com.google.android.videos", 					// Google Movies
                    "air.WatchESPN", 								// WatchESPN
                    "net.flixster.android", 						// Flixster
                    "com.imdb.mobile", 								// imdb
                    "com.fandango", 								// fandango
                    "com.aol.mobile.moviefone", 					// Moviefone
                    "com.rhythmnewmedia.tvdotcom", 					// tv.com
                    "com.treemolabs.apps.cbsnews", 					// CBS News
                    "com.gotv.crackle.handset", 					// Crackle
                    "com.hulu.plus", 								// Hulu Plus
                    "com.hulu.plus.jp", 							// Hulu Plus
                    "com.HBO", 										// HBO GO
                    "com.playon.playonapp", 						// Play On
                    "com.orbnetworks.android.orblive", 				// Orb Live
                    "com.orbnetworks.android.orblivefreenew",		// Orb Live
                    "com.gzero.filmon", 							// Filmon
                    "com.skype.raider", 							// Skype
                    "com.vivox.bobsled", 							// Bobs Live
                    "com.bobsledmessaging.android", 				// Bobs Live
                    "com.rdio.android.ui", 							// Rdio
                    "com.jangomobile.android", 						// Jango
                    "com.grooveshark.android.v1", 					// Grooveshark
                    "com.rhapsody", 								// Rhapsody
                    "com.avaw.luklukpro", 							// Lukluk Pro Music player
                    "com.pandora.android", 							// Pandora
                    "tunein.player", 								// TuneIn Radio
                    "radiotime.player", 							// TuneIn Radio - alt
                    "com.slacker.radio", 							// Slacker Radio
                    "com.android.DroidLivePlayer", 					// Radio Player
                    "mediau_full.player", 							// Radio Player
                    "net.uloops.android_full", 						// uloops radio player
                    "com.scannerradio", 							// Scanner Radio
                    "com.audioaddict.di", 							// Digitally imported
                    "com.audioaddict.jr", 							// DI Junior
                    "com.audioaddict.sky", 							// DI Sky
                    "com.imbc.mini", 								// iMBC
                    "com.radioin", 									// radioin
                    "com.stitcher.app", 							// stitcher
                    "com.airkast.espn", 							// ESPN Radio
                    "com.spotify.mobile", 							// spotify
                    "com.mog", 										// Mog
                    "com.google.android.apps.listen"				// Google Play Music

            };

    // Core media app packages
    public static final String[] coreMediaPackages =
            {
                    "system.media", 								// System media usage
                    "com.netflix.mediaclient", 						// Netflix
                    "com.google.android.youtube", 					// Google Youtube
                    "com.google.android.videos", 					// Google Movies
                    "air.WatchESPN", 								// WatchESPN
                    "net.flixster.android", 						// Flixster
                    "com.imdb.mobile", 								// imdb
                    "com.fandango", 								// fandango
                    "com.aol.mobile.moviefone", 					// Moviefone
                    "com.rhythmnewmedia.tvdotcom", 					// tv.com
                    "com.treemolabs.apps.cbsnews", 					// CBS News
                    "com.gotv.crackle.handset", 					// Crackle
                    "com.hulu.plus", 								// Hulu Plus
                    "com.hulu.plus.jp", 							// Hulu Plus
                    "com.HBO", 										// HBO GO
                    "com.playon.playonapp", 						// Play On
                    "com.orbnetworks.android.orblive", 				// Orb Live
                    "com.orbnetworks.android.orblivefreenew",		// Orb Live
                    "com.gzero.filmon"								// Filmon
            };

    // VoIP app packages
    public static final String[] voipPackages =
            {
                    "com.skype.raider", //Skype
                    "com.fring", //Fring
                    "jp.naver.line.android",
                    "com.sgiggle.production",
                    "com.viber.voip",
                    "com.kakao.talk",
                    "com.oovoo",
                    "es.tid.yarn",
                    "com.google.android.talk"
            };

    /**
     * True only for 21004 and 21005. Every other code, including zero and negative values, gives
     * false.
     */
    public static boolean isDataBufferErrorCode(int code)
    {
        return 	( code == 21005 					   || code == 21004 );
    }
}
