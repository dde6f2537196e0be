/*
 * Base fragment behaviour for the app's screens. It keeps each fragment in a back-history stack
 * taken from a MainActivity host and slides the host's bottom RadioGroup footer in and out. It
 * swaps fragments in the container with slide animations, reports page start and end to Umeng
 * analytics, and launches Baidu navigation after converting coordinates with bd_decrypt. onAttach
 * fills historyStack, onResume pushes the fragment onto it, and goBack removes the fragment and
 * returns the one to show next. Callers can hand data to a new fragment through objId and obj
 * before showing it.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import com.baidu.navisdk.BaiduNaviManager;
import com.ixrara.fcgtravel.bean.LoginUser;
import com.ixrara.fcgtravel.util.AgentsApplication;
import com.ixrara.fcgtravel.util.AgentsPlugin;
import com.umeng.analytics.MobclickAgent;

import java.util.Stack;

public class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getSimpleName();
    protected boolean isInit = false;
    protected View mView = null;
    protected int menuHeight = 28;
    protected Dialog menuDialog = null;
    protected Dialog smenuDialog = null;
    protected MainActivity mainActivity;

    private RadioGroup bottom;
    protected Stack<Fragment> historyStack;
    private boolean root;//是根fragment
    private boolean addHistory=true;//要添加到历史栈中
    protected Handler handler = new Handler();

    public boolean isRoot() {
        return root;
    }
    public void setRoot(boolean root) {
        this.root = root;
    }
    public boolean isAddHistory() {
        return addHistory;
    }
    public void setAddHistory(boolean addHistory) {
        this.addHistory = addHistory;
    }
    //  传参的id对象
    protected int objId;
    public int getObjId() {
        return objId;
    }
    public void setObjId(int objId) {
        this.objId = objId;
    }
    // 传参的对象
    protected Object obj;
    public Object getObj() {
        return obj;
    }
    public void setObj(Object obj) {
        this.obj = obj;
    }
    public AgentsPlugin getPlugin() {
        return getApplication().getPlugin();
    }
    public LoginUser getLoginUser() {
        return getApplication().getLoginUser();
    }
    public AgentsApplication getApplication() {
        return getActivity() != null ? (AgentsApplication) getActivity().getApplication() : null;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MainActivity host shares its history stack. Under any other host historyStack
        // stays null, and onResume and goBack skip the stack.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            historyStack = mainActivity.getHistoryStack();
        }
    }

    protected Resources mResources;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mResources is set only when a view was built and the host is a MainActivity; otherwise
        // it stays null.
        if (mView != null && mainActivity != null) {
            mResources = getResources();
        }

    }

    public void hideBottom() {
        // The lookup and animation are posted to a Handler on the calling thread, so they run
        // after the current message finishes; mainActivity and mView must be non-null by then.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                bottom = (RadioGroup) mainActivity.findViewById(R.id.radioGroup_main_footer);
                // The isShown check makes a second hide call do nothing once the footer is gone.
                if (bottom.isShown()) {
                    Animation bottomExit = AnimationUtils.loadAnimation(mView.getContext(), R.anim.menu_slide_bottom_exit);
                    bottom.setAnimation(bottomExit);
                    bottom.setVisibility(View.GONE);
                }
            }
        });
    }

    public void showBottom() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                bottom = (RadioGroup) mainActivity.findViewById(R.id.radioGroup_main_footer);
                // The mirror check makes showBottom do nothing while the footer is already
                // visible.
                if (!bottom.isShown()) {
                    Animation bottomEnter = AnimationUtils.loadAnimation(mView.getContext(), R.anim.menu_slide_bottom_enter);
                    bottom.setAnimation(bottomEnter);
                    bottom.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, this.getClass().getName() + ".onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Using the same simple class name pairs this start with the onPageEnd call in onPause.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        Log.e(TAG, this.getClass().getName() + ".onResume()");
        if (historyStack != null) {
            // A root fragment clears the stack and pushes itself, so stack [A,B] becomes [R]; a
            // non-root fragment with addHistory pushes only if absent, so [A,B] becomes [A,B,C]
            // and a repeat resume of C changes nothing.
            if (!historyStack.contains(this) || root) {
                if (root) historyStack.clear();
                if (!historyStack.contains(this) && (root||addHistory)) historyStack.push(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    /**
     * Each name is looked up as a drawable in the app package; a name with no match gives 0, and a
     * null array returns null rather than an empty one.
     */
    public int[] namesToIds(String[] names) {
        int[] ids = null;
        if (names != null) {
            ids = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                ids[i] = getResources().getIdentifier(names[i], "drawable", getActivity().getPackageName());
            }
        }
        return ids;
    }

    @Override
    public void onStop() {
        Log.e(TAG, this.getClass().getName() + ".onStop()");
        super.onStop();
    }

    public boolean canBack() {
        return false;
    }

    public Fragment goBack() {
        Fragment fragment = null;
        if (historyStack != null) {
            if (!historyStack.isEmpty()) {
                // Stack.remove drops this fragment wherever it sits, then the new top is returned,
                // so with [A,B,C] and this being C the result is B.
                historyStack.remove(this);
                if (!historyStack.isEmpty()) {
                    fragment = historyStack.peek();
                }
            }
        }
        // A set topFragment overrides the stack result, even when there is no stack or it is
        // empty.
        if(topFragment!=null){
            fragment = topFragment;
        }
        return fragment;
    }

    public String getString(String s) {
        String result = "";
        // Null, empty and the literal text "null" all come back as an empty string.
        if (s != null && s.length() > 0 && !s.equals("null")) {
            result = s;
        }
        return result;
    }

    public void startFragment(Fragment fragment, boolean isBack) {
        FragmentManager fm = getFragmentManager();
        // isBack picks the right-slide animations instead of the left-slide ones, and each set
        // uses the same pair for entering, exiting and popping.
        if (!isBack) {
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                            R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit)
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        } else {
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit,
                            R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    public int getIntFormResources(Context context, int r) {
        // Dividing the pixel size by the screen density gives dp, truncated to int; 96px at
        // density 2.0 yields 48.
        return (int) (context.getResources().getDimension(r) / context.getResources().getDisplayMetrics().density);
    }

    public SimpleAdapter getMenuAdapter(String[] menuNameArray, int[] imageResourceArray) {
        return null;
    }

    protected void startNavi(double sX,double sY,String sName,double eX,double eY,String eName) {
        Log.e(TAG, "sX="+sX+",sY="+sY+",eX="+eX+",eY="+eY+",mainActivity="+mainActivity);
        // bd_decrypt puts its first argument's result in index 1 and its second's in index 0, so
        // start[1] comes from sX and start[0] from sY, and the same holds for end.
        double[] start = bd_decrypt(sX,sY);
        double[] end = bd_decrypt(eX,eY);
		BaiduNaviManager.getInstance().launchNavigator(mainActivity,
                start[1], start[0], sName,
				end[1],end[0], eName,
                2, true, 1,
                new BaiduNaviManager.OnStartNavigationListener() {
                    @Override
                    public void onJumpToNavigator(Bundle configParams) {
                        Log.e(TAG, "configParams="+configParams);
						// The navigator screen gets the Baidu config bundle as its extras and is
						// started from this fragment.
						Intent intent = new Intent(mView.getContext(), BNavigatorActivity.class);
						intent.putExtras(configParams);
						startActivity(intent);
                    }

                    @Override
                    public void onJumpToDownloader() {
                    }
                });
	}

	private Fragment topFragment;
	public Fragment getTopFragment() {
		return topFragment;
	}

	public void setTopFragment(Fragment topFragment) {
		this.topFragment = topFragment;
	}

    private double x_pi = Math.PI * 3000.0 / 180.0;
    private double[] bd_decrypt(double bd_lat, double bd_lon)
    {
        double gg[] = new double[2];
        // Fixed offsets are subtracted, the polar radius and angle are nudged by small sine and
        // cosine terms, and the point is converted back; bd_lat feeds y and lands in gg[1], while
        // bd_lon feeds x and lands in gg[0].
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        gg[0] = z * Math.cos(theta);
        gg[1] = z * Math.sin(theta);
        return gg;
    }
}
