package com.pelmerio.commons.services;

/**
 * Describes a service exposed by a factory.
 */
public interface HttpServiceDescription {
}
