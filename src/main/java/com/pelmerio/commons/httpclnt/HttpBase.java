package com.pelmerio.commons.httpclnt;

/**
 * Base class of the HTTP classes; it holds nothing.
 */
public class HttpBase {
}
