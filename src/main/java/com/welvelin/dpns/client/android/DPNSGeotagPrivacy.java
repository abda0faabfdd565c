package com.welvelin.dpns.client.android;

/**
 * The most detailed geotag that is sent. A level keeps the geotags of its own constant and of the
 * constants declared before it, and clears the later ones: POSTAL_CODE sends the postal code
 * alone, SUB_LOCALITY sends every geotag.
 */
public enum DPNSGeotagPrivacy {
    POSTAL_CODE,
    ADMINISTRATIVE_AREA,
    SUB_ADMINISTRATIVE_AREA,
    LOCALITY,
    SUB_LOCALITY
}
