/*
 * Media content entry holding only a duration as a double.
 */
package com.bramedor.tvwrapper.recommendations.model;

public class hayuMediaContent {
    public double duration;
}
