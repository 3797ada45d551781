package di;

import androidx.annotation.NonNull;

import g5.c_2;

/**
 * Entry point to the component's single cached instance.
 */
public interface PerfProvider {
    /**
     * Never returns null.
     */
    @NonNull
    c_2 provide();
}
