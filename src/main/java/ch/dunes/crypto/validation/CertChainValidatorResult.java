package ch.dunes.crypto.validation;

/**
 * The status flags of one certificate of a chain, as CertChainValidator documents them, and the
 * CN that was compared with the host.
 */
public class CertChainValidatorResult {

	private final int flags;

	private final String cnHostName;

	public CertChainValidatorResult(int flags, String cnHostName) {
		this.flags = flags;
		this.cnHostName = cnHostName;
	}

	public int getFlags() {
		return flags;
	}

	public String getCnHostName() {
		return cnHostName;
	}
}
