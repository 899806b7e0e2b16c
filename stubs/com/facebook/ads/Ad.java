// Stand-in for Facebook Audience Network's com.facebook.ads.Ad (not served): the common type of its
// ads, as the listeners receive them.
package com.facebook.ads;

public interface Ad {
}
