package com.privivia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks both outputs for a Sydney point south of the equator, where band H and the false northing
 * apply.
 */
public class UtmCoordinateConversionTest {

	@Test
	public void convertsSouthOfTheEquatorWithFalseNorthing() {
		UtmCoordinateConversion utm = new UtmCoordinateConversion();
		assertEquals("56H 334901 6252289", utm.latLon2UTM(-33.8568, 151.2153));
		assertEquals("56HLH3490052288", utm.latLon2MGRUTM(-33.8568, 151.2153));
	}
}
