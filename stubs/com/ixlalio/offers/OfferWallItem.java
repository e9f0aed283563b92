// Stand-in for the ad network's offer wall entry (com.ixlalio.offers.OfferWallItem); the project reads no member of it.
package com.ixlalio.offers;

public class OfferWallItem {
}
