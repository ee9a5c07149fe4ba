/*
 * A three-level rating whose toString yields a key such as rating.green instead of the constant
 * name.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

public enum Rating {
	RED, YELLOW, GREEN;

	@Override
	public String toString() {
		switch (this) {
		case GREEN:
			return "rating.green";
		case YELLOW:
			return "rating.yellow";
		case RED:
			return "rating.red";
		default:
			return "N/A";
		}
	}
}
