package com.zenvetia.changeimpact.wsdldiff.particles;

import java.io.Serializable;

/**
 * Base of the XSD content particles that DiffUtils.diffParticles compares. Serializable because
 * parsed schemas are written to disk with the WSDL.
 */
public abstract class Particle implements Serializable {
}
