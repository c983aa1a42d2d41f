/*
 * Base for the controller's fragments. Each subclass names its layout and wires its views in
 * setupViews, while this class inflates the layout, binds it with ButterKnife before setupViews
 * runs, and unbinds when the view is destroyed.
 */
package cn.synenia.jkf.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BaseFragment extends Fragment {

    private Unbinder unbinder;

    protected abstract void setupViews(View view);

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), null);
        unbinder = ButterKnife.bind(this, v);
        setupViews(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
