/*
 * Registers these page scripts with a WebView through androidx.webkit so they run before page
 * scripts on every origin. Both scripts guard themselves with a window flag, so they take effect
 * at most once per window.
 */
package com.cytalix.radio;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

/**
 * Scripts injected at document start:
 *  - VISIBILITY makes the page always report itself as visible and focused, and swallows
 *    visibility/pagehide/freeze/blur events, so pages keep playing in the background.
 *  - BRIDGE records the page's Media Session action handlers so __impRemote can drive
 *    play/pause/next/previous, and reports playing state and metadata to ImpBridge.media.
 */
final class BgJs {
    private BgJs() {}

    /**
     * The getters are defined on the document object itself and are configurable. The capturing
     * listeners on window and document are added before page code runs, and
     * stopImmediatePropagation keeps these events from reaching the page's own listeners.
     */
    static final String VISIBILITY =
        "(function(){if(window.__impVis)return;window.__impVis=1;try{"
      + "var d=Document.prototype;"
      + "Object.defineProperty(document,'visibilityState',{get:function(){return 'visible'},configurable:true});"
      + "Object.defineProperty(document,'hidden',{get:function(){return false},configurable:true});"
      + "Object.defineProperty(document,'webkitVisibilityState',{get:function(){return 'visible'},configurable:true});"
      + "Object.defineProperty(document,'webkitHidden',{get:function(){return false},configurable:true});"
      + "if(d.hasFocus){document.hasFocus=function(){return true};}"
      + "var stop=function(e){e.stopImmediatePropagation();};"
      + "['visibilitychange','webkitvisibilitychange','pagehide','freeze','blur'].forEach(function(t){"
      + "window.addEventListener(t,stop,true);document.addEventListener(t,stop,true);});"
      + "}catch(e){}})();";

    /**
     * Runs only in the top window and only when ImpBridge is present. ImpBridge.media is called
     * only when the playing flag or metadata changes: media events trigger a check after 250 ms,
     * with a poll every 3 s. An element counts as playing only with readyState above 2. The last
     * artwork entry is reported. __impRemote tries the recorded Media Session handler first, then
     * falls back to the first video or audio element, or to clicking a next or previous button.
     */
    static final String BRIDGE =
        "(function(){if(window.__impBr||!window.ImpBridge||window.top!==window)return;window.__impBr=1;"
      + "window.__impH={};var ms=navigator.mediaSession;"
      + "if(ms&&ms.setActionHandler){var o=ms.setActionHandler.bind(ms);"
      + "ms.setActionHandler=function(a,h){window.__impH[a]=h;try{o(a,h)}catch(e){}};}"
      + "var last='';function meta(){var m=ms&&ms.metadata;var t=m&&m.title||document.title||'';"
      + "var ar=m&&m.artist||'';var art='';try{if(m&&m.artwork&&m.artwork.length)"
      + "art=m.artwork[m.artwork.length-1].src}catch(e){}return [t,ar,art];}"
      + "function playing(){var a=document.querySelectorAll('video,audio');"
      + "for(var i=0;i<a.length;i++){if(!a[i].paused&&!a[i].ended&&a[i].readyState>2)return true}return false}"
      + "function report(){var p=playing();var x=meta();var k=p+'|'+x.join('|');if(k===last)return;last=k;"
      + "try{ImpBridge.media(p,x[0],x[1],x[2])}catch(e){}}"
      + "['play','playing','pause','ended','emptied'].forEach(function(t){document.addEventListener(t,function(){setTimeout(report,250)},true)});"
      + "setInterval(report,3000);"
      + "window.__impRemote=function(a){var h=window.__impH;var map={play:'play',pause:'pause',next:'nexttrack',prev:'previoustrack'};"
      + "if(h[map[a]]){try{h[map[a]]({action:map[a]});return}catch(e){}}"
      + "var v=document.querySelector('video,audio');if(!v)return;"
      + "if(a==='play')v.play();else if(a==='pause')v.pause();"
      + "else{var b=document.querySelector(a==='next'?'.next-button,[aria-label*=\"Next\"]':'.previous-button,[aria-label*=\"Previous\"]');if(b)b.click()}};})();";

    /** Installs the visibility shim always, and the media bridge only on request.
     *  Returns false when DOCUMENT_START_SCRIPT is unsupported or injection fails. */
    static boolean install(WebView wv, boolean bridge) {
        // Returns before registering anything when the feature is missing.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false;
        try {
            WebViewCompat.addDocumentStartJavaScript(wv, VISIBILITY, Collections.singleton("*"));
            // If this call throws, the method returns false, but the visibility script registered
            // just above stays installed.
            if (bridge) WebViewCompat.addDocumentStartJavaScript(wv, BRIDGE, Collections.singleton("*"));
            return true;
        } catch (Exception e) { return false; }
    }
}
