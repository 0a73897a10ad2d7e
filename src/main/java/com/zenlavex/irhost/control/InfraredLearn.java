package com.zenlavex.irhost.control;

import com.zenlavex.irhost.bo.InfraredProduct;

import java.util.List;

/**
 * IR learning: reports the infrared products matching a learned code. Learning itself is not
 * started anywhere yet, so only the result callback exists.
 */
public abstract class InfraredLearn {

	public abstract void onInfraredProduces(List<InfraredProduct> infraredProducts);
}
