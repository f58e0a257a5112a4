// Stand-in of the host platform's lock factory.
package kd.bos.mutex;

public class MutexFactory {
    public static DataMutex createDataMutex() {
        return DataMutex.create();
    }
}
