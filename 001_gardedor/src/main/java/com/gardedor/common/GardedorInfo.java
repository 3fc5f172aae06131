/*
 * Interface fields are implicitly public static final, so VERSION, BUILD (the same string) and
 * productPhase are constants. supportedJVM 55 is the class-file version that JvmVersion maps to
 * V11.
 */
package com.gardedor.common;

public interface GardedorInfo {

    public static enum ProductPhase {

        DEVEL("dev"), ALPHA("a"), BETA("b"), RC("rc"), RELEASE("");
        public final String info;

        private ProductPhase(String info) {
            this.info = info;
        }
    }

    public String VERSION = "4.0.2";
    public String BUILD = VERSION;
    public int supportedJVM = 55; // JVM v11
    public ProductPhase productPhase = ProductPhase.RELEASE;
}
