/*
 * Runs a splash screen that leads to either a three-page welcome tour or MainActivity, while
 * syncing the current user with the server. On a normal start it logs in with the first Google
 * account's email and saves the result. When offline or on any error it falls back to the copy in
 * the local database. A one-second timer then picks the tour or MainActivity by the tour-viewed
 * preference. With the change-location extra it opens the tour on its last page instead. The
 * got-it button steps through the pages, and on the location page it saves the city and ends the
 * tour.
 */
package com.calrotro.airpanopanorama;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.calrotro.airpanopanorama.base.BaseActivity;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.ServerSuccessResponse;
import com.calrotro.airpanopanorama.model.User;
import com.calrotro.airpanopanorama.server.service.UserService;
import com.calrotro.airpanopanorama.ui.welcometour.WelcomeTourPageType;
import com.calrotro.airpanopanorama.ui.welcometour.WelcomeTourPagerAdapter;
import com.calrotro.airpanopanorama.utils.InternetUtils;
import com.calrotro.airpanopanorama.utils.PersistInfoHelper;
import com.calrotro.airpanopanorama.utils.SettingsUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.fabric.sdk.android.Fabric;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FirstTourActivity extends BaseActivity {

    /**
     * Number of indicator dots built by addDots and repainted by selectDot; the change-location
     * path selects dot 2, so it needs at least three.
     */
    private static final int NUM_PAGES = 3;

    /**
     * Null until addDots runs, so selectDot must not be called before showFirstTour has built the
     * dots.
     */
    private List<ImageView> dots;

    @InjectView(R.id.first_look_dots)
    protected LinearLayout dotsLayout;

    @InjectView(R.id.tour_got_it_btn)
    protected Button gotItButton;

    public Button getGotItButton() {
        return gotItButton;
    }

    @InjectView(R.id.first_look_pager)
    protected ViewPager pager;

    @InjectView(R.id.quick_tour_block)
    protected View tourBlock;

    private WelcomeTourPagerAdapter adapter;

    /**
     * True when started with the change-location extra: initPager opens on the last page, and a
     * confirmed location finishes this activity instead of moving on.
     */
    private boolean changeLocation;

    /**
     * Set only on the normal start path by loadOrUpdateUserFromServer; onGotItBtnClick uses it as
     * the id of a newly created User.
     */
    private String userId;

    /**
     * Created with the activity on the main thread, so the delayed tour-or-gallery decision runs
     * on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts Crashlytics crash reporting through Fabric before any view work.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_first_tour);
        // Must follow setContentView: the generated injector looks the views up in the inflated
        // layout and hooks the got-it click.
        ButterKnife.inject(this);

        // The change-location entry skips the server sync and the splash delay and goes straight
        // to the tour's location page.
        if (getIntent().getBooleanExtra(SettingsUtils.INTENT_CHANGE_LOCATION, false)) {
            changeLocation = true;

            showFirstTour();

            // addDots highlights the first dot, so the third dot is highlighted again to match
            // page 2, which initPager chose.
            selectDot(2);

        } else {
            // Runs in the background while the splash timer counts down; the tour or gallery does
            // not wait for its result.
            loadOrUpdateUserFromServer();

            // After 1000 ms, users who finished the tour before (the flag is set in
            // onGotItBtnClick) go to MainActivity, and the others see the tour.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    boolean tourViewed = PreferenceManager.getDefaultSharedPreferences(FirstTourActivity.this).getBoolean(SettingsUtils.PREF_TOUR_VIEWED, false);

                    if (!tourViewed) {
                        showFirstTour();
                    } else {
                        openPanoramasGallery();
                    }
                }
            }, 1000);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A user who left the splash screen is not taken on to the tour or the gallery.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Adds one dot per page to dotsLayout, then ties the pager's page changes to the dot highlight
     * and the button state.
     */
    public void addDots() {
        dots = new ArrayList<ImageView>();

        for (int i = 0; i < NUM_PAGES; i++) {
            ImageView imgview = new ImageView(this);

            Drawable drawable = getResources().getDrawable(R.drawable.view_pager_circle);

            imgview.setImageDrawable(drawable);


            // MATCH_PARENT width with weight 1 splits the row evenly, so each of the three dots
            // gets a third of it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.weight = 1.0f;

            dotsLayout.addView(imgview, params);

            dots.add(imgview);
        }

        selectDot(0);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                // A swipe or a got-it press both land here, keeping the dots and the button text
                // and tag in step with the page.
                selectDot(index);
                updateLayouts(index);
            }
        });
    }

    /**
     * Repaints every dot and gives only index idx the selected circle; an idx outside
     * 0..NUM_PAGES-1 leaves all dots unselected.
     */
    public void selectDot(int idx) {
        Resources res = getResources();

        for (int i = 0; i < NUM_PAGES; i++) {
            int drawableId = (i == idx) ? (R.drawable.view_pager_circle_selected) : (R.drawable.view_pager_circle);

            Drawable drawable = res.getDrawable(drawableId);

            dots.get(i).setImageDrawable(drawable);
        }
    }

    private void showFirstTour() {
        // The pager, dots and button are set up before the block becomes visible and fades in.
        initPager();

        tourBlock.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(FirstTourActivity.this, android.R.anim.fade_in);
        // With fill-after, the block stays fully opaque after the fade instead of reverting to its
        // pre-animation state.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);

        tourBlock.startAnimation(animation);
    }

    private void loadOrUpdateUserFromServer() {
        userId = getUserEmail();

        if (userId != null) {
            final UserService userService    = new UserService(userId);

            // The network check runs on a new thread; when offline, the user comes from the local
            // database instead of a login call.
            InternetUtils.isNetworkAvailableObservable(this)
    		.subscribeOn(Schedulers.newThread())
        	.flatMap(new Func1<Boolean, Observable<ServerSuccessResponse<User>>>() {
    			@Override
    			public Observable<ServerSuccessResponse<User>> call(Boolean networkIsAvailable) {
    				Observable<ServerSuccessResponse<User>> user;

    				if (!networkIsAvailable) {
    					user = getLoadedFromCacheObservable();
                    } else {
                    	user = userService.loginUser();
                    }

    		        return user;
    			}
        	})
        	.onErrorResumeNext(new Func1<Throwable, Observable<ServerSuccessResponse<User>>>() {
    			@Override
    			public Observable<ServerSuccessResponse<User>> call(Throwable throwable) {
    				return getLoadedFromCacheObservable();
    			}
        	})

        	.observeOn(AndroidSchedulers.mainThread())
        	.subscribe(new Subscriber<ServerSuccessResponse<User>>() {
        		@Override
        		public void onCompleted() {
        		}

        		@Override
        		public void onError(Throwable e) {
        			e.printStackTrace();
					Crouton.makeText(FirstTourActivity.this, R.string.cannot_connect_to_server, Style.ALERT).show();
					// Hides and disables the got-it button, so the tour cannot be advanced or
					// finished from it.
					if (gotItButton != null) {
						gotItButton.setVisibility(View.INVISIBLE);
						gotItButton.setEnabled(false);
					}
        		}

        		@Override
        		public void onNext(ServerSuccessResponse<User> user) {
        			// Null data means neither the server nor the local database produced a user,
        			// for example when offline with an empty cache.
        			if (user.getData() != null) {
            	    	Dao<User, Long> userDao;

            			try {
            				userDao = DatabaseHelper.getInstance(FirstTourActivity.this).getUserDao();

            				// createOrUpdate inserts a new row or updates the existing one by id;
            				// the static DatabaseHelper.user field is then cleared.
            				userDao.createOrUpdate(user.getData());
            				DatabaseHelper.user = null;

            			} catch (SQLException e) {
            				e.printStackTrace();
            				Crouton.makeText(FirstTourActivity.this, R.string.cannot_connect_to_server, Style.ALERT).show();
                			if (gotItButton != null) {
	        					gotItButton.setVisibility(View.INVISIBLE);
	        					gotItButton.setEnabled(false);
                			}
            			}

	                } else {
	                	Crouton.makeText(FirstTourActivity.this, R.string.cannot_connect_to_server, Style.ALERT).show();
	        			if (gotItButton != null) {
	        				gotItButton.setVisibility(View.INVISIBLE);
	        				gotItButton.setEnabled(false);
	    				}
	                }
        		}
        	});
        }
    }

    /**
     * Uses the first Google account, preferring an email already saved in preferences. If the
     * saved email differs from the account name, bought ids are cleared and persisted. Without any
     * Google account, a fixed address is returned.
     */
    @SuppressWarnings("deprecation")
	private String getUserEmail() {
    	String userEmail;

    	AccountManager manager    = AccountManager.get(this);

    	Account[] accounts        = manager.getAccountsByType("com.google");

    	if (accounts.length > 0) {
    		Account account       = accounts[0];

    		userEmail             = PreferenceManager.getDefaultSharedPreferences(this).getString(SettingsUtils.PREF_USER_EMAIL, account.name);

    		if (!userEmail.equals(account.name)) {
    			PersistInfoHelper.boughtIds.clear();
    			PersistInfoHelper.updatePersistInfo(this);
    		}

    		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SettingsUtils.PREF_USER_EMAIL, userEmail).apply();
    	} else {
    		userEmail   = "test.user@example.com";
    	}

    	return userEmail;
    }

    /**
     * Wraps the locally stored user in a one-item Observable; a database error is printed and
     * yields a response with null data, which loadOrUpdateUserFromServer reports as a connection
     * failure.
     */
    private Observable<ServerSuccessResponse<User>> getLoadedFromCacheObservable() {
    	ServerSuccessResponse<User> user = new ServerSuccessResponse<User>();
    	try {
			user.setData(DatabaseHelper.getInstance(this).getUser());
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return Observable.just(user);
	}



	/**
	 * Sets a provisional tag, creates the adapter that updateLayouts reads, builds the dots, then
	 * applies the start page's button state; the adapter must exist before updateLayouts runs.
	 */
	private void initPager() {
        if (changeLocation) {
            gotItButton.setTag(WelcomeTourPageType.LOCATION);
        } else {
            gotItButton.setTag(WelcomeTourPageType.WELCOME);
        }

        adapter = new WelcomeTourPagerAdapter(this);

        pager.setAdapter(adapter);

        addDots();

        if (changeLocation) {
            pager.setCurrentItem(2);
            updateLayouts(2);
        } else {
            updateLayouts(0);
        }
    }

    @SuppressLint("NewApi")
    private void updateLayouts(int position) {
        WelcomeTourPageType pageType = adapter.getPageType(position);

        gotItButton.setText(pageType.getButtonTextResourceId());
        gotItButton.setTag(pageType);

        if (pageType == WelcomeTourPageType.LOCATION) {
            gotItButton.setVisibility(View.INVISIBLE);
            gotItButton.setEnabled(false);
        }

    }

    /**
     * Fades into MainActivity and finishes this activity, so Back does not return to the splash or
     * the tour.
     */
    private void openPanoramasGallery() {
        Intent intent = new Intent(this, MainActivity.class);

        startActivity(intent);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();
    }

    @OnClick(R.id.tour_got_it_btn)
    protected void onGotItBtnClick(View view) {
        WelcomeTourPageType pageType = (WelcomeTourPageType) view.getTag();

        if (pageType == WelcomeTourPageType.LOCATION) {
            String locationString = PreferenceManager.getDefaultSharedPreferences(this).getString(SettingsUtils.PREF_LOCATION_STRING, "");

            // An empty stored location shows an error and keeps the user on the location page.
            if (locationString.length() > 0) {
            	User user = null;
            	try {
                	user   = DatabaseHelper.getInstance(this).getUser();

                    // With no stored user, a new one is built with the email id resolved at
                    // startup.
                    if (user == null) {
                        user   = new User();
                        user.setId(userId);
                    }

                    user.setCity(locationString);
                    DatabaseHelper.getInstance(this).getUserDao().createOrUpdate(user);
                    DatabaseHelper.user = null;

				} catch (SQLException e) {
					e.printStackTrace();
				}

                // The tour is marked viewed even if the database write failed, so the next normal
                // start goes straight to MainActivity.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SettingsUtils.PREF_TOUR_VIEWED, true).apply();

                // In change-location mode it just returns to the caller. Otherwise a user whose
                // first field is 1 goes straight to MainActivity, and any other value, null
                // included, goes through setUserFirstTickets.
                if (changeLocation) {
                    finish();
                } else {
                	if (user != null) {
                    	if (user.getFirst() != null && user.getFirst().intValue() == 1) {
				            openPanoramasGallery();
                    	} else {
				            setUserFirstTickets();
                    	}
                	}
                }

            } else {
                Crouton.makeText(this, getString(R.string.location_empty_error), Style.ALERT).show();
            }
        } else {
            // Any page other than the location page moves one page on with a smooth scroll; the
            // page listener then updates the dots and the button.
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

	/**
	 * Sends first=1 to the server for the stored user, or reloads the cache when offline or on
	 * error. It saves the answer locally and opens MainActivity when the stream completes. If no
	 * user is stored, nothing happens.
	 */
	private void setUserFirstTickets() {
		User user = null;
		try {
			user   = DatabaseHelper.getInstance(this).getUser();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	if (user != null) {
		    final UserService userService    = new UserService(user.getId());

	        InternetUtils.isNetworkAvailableObservable(this)
				.subscribeOn(Schedulers.newThread())
				.flatMap(new Func1<Boolean, Observable<ServerSuccessResponse<User>>>() {
					@Override
					public Observable<ServerSuccessResponse<User>> call(Boolean networkIsAvailable) {
						Observable<ServerSuccessResponse<User>> user;

						// Если интернета нет
						if (!networkIsAvailable) {
							user = getLoadedFromCacheObservable();
		                // Если интернет есть
		                } else {
		                	// Сервис возвращает Observable<ServerSuccessResponse<User>> который мы возвращаем для переменной user
		                	HashMap<String, String> fields = new HashMap<String, String>();
		                	// Sets the same "first" value of 1 that onGotItBtnClick checks before
		                	// skipping this call.
		                	fields.put("first", "1");
		                	user = userService.updateUser(fields);
		                }

				        return user;
					}
				})
				.onErrorResumeNext(new Func1<Throwable, Observable<ServerSuccessResponse<User>>>() {
					@Override
					public Observable<ServerSuccessResponse<User>> call(Throwable throwable) {
						return getLoadedFromCacheObservable();
					}
				})

				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ServerSuccessResponse<User>>() {
					@Override
					public void onCompleted() {
						// Reached after the single response from either the server or the cached
						// fallback, so MainActivity opens whether or not the update succeeded.
						openPanoramasGallery();
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
					}

					@Override
					public void onNext(ServerSuccessResponse<User> user) {
			        	Dao<User, Long> userDao;

						try {
							userDao               = DatabaseHelper.getInstance(FirstTourActivity.this).getUserDao();

							// Сохраняем в кеш
							userDao.createOrUpdate(user.getData());
							// Сбрасываем закешированного пользователя
							DatabaseHelper.user = null;
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});
    	}
    }
}
