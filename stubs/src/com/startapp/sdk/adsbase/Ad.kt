// Stand-in for the StartApp (Start.io) ads SDK, which is not served here: an ad as its listeners
// see it. This stand-in has no ads to give, so errorMessage says why none came.
package com.startapp.sdk.adsbase

open class Ad {
    var errorMessage: String? = null
        protected set
}
