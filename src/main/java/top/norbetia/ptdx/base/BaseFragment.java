/*
 * Builds the fragment's view through xUtils injection from the subclass's annotations, then runs
 * initData before initEven, so handlers are attached after data setup. The fragment is on the
 * shared bus only between onStart and onStop, so events posted while it is stopped never reach it.
 */
package top.norbetia.ptdx.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.xutils.x;

/**
 * Base for the main tabs: the view comes from the @ContentView layout with @ViewInject fields bound,
 * initData and initEven run once it exists, and the fragment is on the bus while started.
 */
public abstract class BaseFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both run each time the view is created again, for example when the fragment comes back
        // from the back stack, not only once per fragment.
        initData();
        initEven();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseBusClient.get().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register call in onStart, so each start has a matching unregister.
        BaseBusClient.get().unregister(this);
    }

    public abstract void initData();

    public abstract void initEven();

}
