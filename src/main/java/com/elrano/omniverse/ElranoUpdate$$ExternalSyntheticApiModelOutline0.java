/*
 * Declares an empty final class with no fields or methods.
 */
package com.elrano.omniverse;

public final /* synthetic */ class ElranoUpdate$$ExternalSyntheticApiModelOutline0 {
}
