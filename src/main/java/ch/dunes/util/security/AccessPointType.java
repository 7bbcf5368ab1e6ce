/*
 * Six fixed access point kinds, declared as lowercase enum constants.
 */
package ch.dunes.util.security;

public enum AccessPointType {
	rest,
	internal,
	client,
	web,
	server,
	other;
}
