/*
 * Holds five strings, given to the constructor and returned unchanged by the getters: input,
 * output and backup directories, a certificate CN, and a node. The fields are package-private.
 */
package com.welnotix;

public class SecuritySet {
	String inDir = null;
	String outDir = null;
	String bakDir = null;
	String certCN = null;
	String node = null;
	
	public SecuritySet(
			String inDir, String outDir, String bakDir,
			String certCN, String node
		) {
		this.inDir = inDir;
		this.outDir = outDir;
		this.bakDir = bakDir;
		
		this.certCN = certCN;
		this.node = node;
	}
	
	public String getInputDir() {
		return inDir;
	}
	public String getOutDir() {
		return outDir;
	}
	public String getBakDir() {
		return bakDir;
	}
	public String getCertCN() {
		return certCN;
	}
	public String getNode() {
		return node;
	}
}
