// Stand-in for the sherpa-onnx speech engine (stubs/sherpa-onnx): the threads, debug flag and provider
// that the model configs take; the stand-in keeps none of them.
package com.k2fsa.sherpa.onnx;

class RunOptions {
    public void setNumThreads(int v) {}
    public void setDebug(boolean v) {}
    public void setProvider(String v) {}
}
