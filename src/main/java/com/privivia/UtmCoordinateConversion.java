/*
 * Projects a WGS84 latitude and longitude onto the UTM grid and formats it either as zone, band,
 * easting and northing or as a compact MGRS reference. Both public methods share the same first
 * steps. zona picks the 6-degree zone, projecta returns easting and northing in metres for that
 * zone's central meridian, and banda picks the latitude letter. The MGRS form then adds the two
 * letters of the 100 km square and the five-digit remainders inside that square.
 */
package com.privivia;

import java.util.Locale;

/**
 * Converte latitude e longitude (WGS84) em UTM e MGRS: projeccao transversa de Mercator com
 * escala 0.9996, falso este 500000 m e falso norte 10000000 m a sul do equador.
 */
public class UtmCoordinateConversion {

	private static final double A = 6378137.0; // semi-eixo maior WGS84
	private static final double F = 1 / 298.257223563; // achatamento WGS84
	private static final double K0 = 0.9996;
	private static final String BANDAS = "CDEFGHJKLMNPQRSTUVWX";
	private static final String[] COLUNAS = { "STUVWXYZ", "ABCDEFGH", "JKLMNPQR" };
	private static final String LINHAS = "ABCDEFGHJKLMNPQRSTUV";

	public String latLon2UTM(double latitude, double longitude) {
		int zona = zona(longitude);
		double[] en = projecta(latitude, longitude, zona);
		return zona + banda(latitude) + " " + Math.round(en[0]) + " "
				+ Math.round(en[1]);
	}

	public String latLon2MGRUTM(double latitude, double longitude) {
		int zona = zona(longitude);
		double[] en = projecta(latitude, longitude, zona);
		// These values are truncated, unlike the rounding in latLon2UTM, so the MGRS digits can be
		// one metre below the UTM figures: northing 4511326.x prints as 4511327 in UTM but 11326
		// here.
		long este = (long) Math.floor(en[0]);
		long norte = (long) Math.floor(en[1]);
		// Letras do quadrado de 100 km: a coluna repete-se de 3 em 3 zonas, a linha de 20 em 20
		// quadrados, deslocada 5 letras nas zonas pares.
		char coluna = COLUNAS[zona % 3].charAt((int) (este / 100000) - 1);
		// Traced with easting 585631 in zone 18: 18 % 3 is 0, so the first column string is used
		// at index 5 - 1 = 4, giving W. With northing 4511326, 45 + 5 = 50, and 50 % 20 = 10,
		// giving L, so the reference reads 18TWL.
		char linha = LINHAS.charAt((int) ((norte / 100000 + (zona % 2 == 0 ? 5 : 0)) % 20));
		return String.format(Locale.US, "%d%s%c%c%05d%05d", zona, banda(latitude),
				coluna, linha, este % 100000, norte % 100000);
	}

	/**
	 * For longitude -73.985664, floor(106.014336 / 6) = 17, so the zone is 18. The % 60 maps
	 * longitude 180 back to zone 1.
	 */
	private int zona(double longitude) {
		return (int) Math.floor((longitude + 180) / 6) % 60 + 1;
	}

	private String banda(double latitude) {
		int i = (int) Math.floor((latitude + 80) / 8);
		// Latitudes below -80 clamp to the first letter, and those at 80 and above clamp to the
		// last. For -33.8568, floor(46.1432 / 8) = 5, which gives H.
		i = Math.max(0, Math.min(i, BANDAS.length() - 1));
		return BANDAS.substring(i, i + 1);
	}

	private double[] projecta(double latitude, double longitude, int zona) {
		// e2 is the first eccentricity squared, derived from the flattening, and ep2 is the second
		// eccentricity squared; both feed the series below.
		double e2 = F * (2 - F);
		double ep2 = e2 / (1 - e2);
		double fi = Math.toRadians(latitude);
		// This is the central meridian of the zone in radians: zone 18 gives 17 * 6 - 177 = -75
		// degrees.
		double meridiano = Math.toRadians((zona - 1) * 6 - 180 + 3);
		double sin = Math.sin(fi), cos = Math.cos(fi), tan = Math.tan(fi);
		// n is the radius of curvature in the prime vertical at this latitude. m, below, is the
		// meridian arc length from the equator in metres.
		double n = A / Math.sqrt(1 - e2 * sin * sin);
		double t = tan * tan;
		double c = ep2 * cos * cos;
		double a = (Math.toRadians(longitude) - meridiano) * cos;
		double m = A * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * fi
				- (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * fi)
				+ (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * fi)
				- (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * fi));
		double este = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120) + 500000;
		double norte = K0 * (m + n * tan * (a * a / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
		if (latitude < 0) {
			norte += 10000000;
		}
		return new double[] { este, norte };
	}
}
