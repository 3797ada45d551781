/*
 * Supplies a non-null FirebasePerformance instance; PerfComponent implements it.
 */
package di;

import androidx.annotation.NonNull;

import com.google.firebase.perf.FirebasePerformance;

public interface PerfProvider {
    @NonNull
    FirebasePerformance provide();
}
