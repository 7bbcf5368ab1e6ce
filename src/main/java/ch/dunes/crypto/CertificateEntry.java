/*
 * Holds the four name values that KeystoreHelper.createX500PrincipalFromEntry and
 * SSLCertManager.generateNewCertificateFromEntry read; as the tests show, unset values are left
 * out, so CN=a,O=b,C=CH results when OU is null.
 */
package ch.dunes.crypto;

/**
 * The distinguished name values of a certificate to generate. Only the common name is required.
 */
public class CertificateEntry {

	/**
	 * A blank common name makes generateNewCertificateFromEntry throw SSLCertManagerException.
	 */
	private String commonName;

	private String organizationalUnit;

	private String organization;

	private String countryCode;

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}
