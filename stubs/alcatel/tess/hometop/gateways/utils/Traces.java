// Stand-in for the platform's trace channels: the real ones are part of the engine, which cannot be had.
package alcatel.tess.hometop.gateways.utils;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

/**
 * The platform's standard tracers: {@code pxlet} for proxylets, {@code def} for the rest.
 */
public class Traces
{
	public static final Tracer pxlet = TracerManager.getTracer("pxlet");
	public static final Tracer def = TracerManager.getTracer("def");
}
