/*
 * Shows a course's chapters as a list whose rows expand to reveal each chapter's modules, lets
 * file modules be downloaded, and opens web-based and forum modules in other activities. The
 * constructor reads chapters and their modules from the local database into two lists: one holds
 * each chapter followed by its modules, the other holds the chapters only and is shown first. The
 * adapter draws whatever mListView holds. Tapping a chapter's arrow rebuilds mListView by splicing
 * that chapter's modules in or out, then notifies the adapter. Download state lives in Content
 * rows, which row binding reads and the download callbacks update.
 */
package cn.com.galvovex.moodle.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.galvovex.moodle.HtmlActivity;
import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.TalkActivity;
import cn.com.galvovex.moodle.entities.Content;
import cn.com.galvovex.moodle.entities.CourseItem;
import cn.com.galvovex.moodle.entities.Module;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CourseAllFragment2 extends Fragment {

	@ViewInject(R.id.course_item_list)
	public ListView courseItemListView;

	protected PopupWindow mBrowserPopupWindow;

	/**
	 * URL the embedded browser loads when it is built; when a page finishes at exactly this URL
	 * the browser is blanked. It is static, so every instance shares one value.
	 */
	public static String login = "";

	/**
	 * Every chapter followed directly by its modules, in database order; initListView makes it
	 * mList, the source that expansion copies modules from.
	 */
	protected List mAllListView = new ArrayList();

	/**
	 * Chapters only, in the same order; reloadList uses the entry after a chapter to find where
	 * that chapter's modules end.
	 */
	protected List mAllList = new ArrayList();

	/**
	 * Rows currently shown. It starts as the chapters-only list, so every chapter begins
	 * collapsed, and reloadList replaces it with a new list on each toggle.
	 */
	protected List mListView = new ArrayList();

	/**
	 * The flattened chapter-and-module list, set in initListView, which must run before any
	 * reloadList call.
	 */
	protected List mList = new ArrayList();

	/**
	 * Chapters the user has expanded, so a recycled row is redrawn with its summary and arrow in
	 * the right state.
	 */
	protected List mClickList = new ArrayList();

	protected CourseItemListAdapter courseItemListAdapter;

	protected List<CourseItem> courseItemList;

	protected WebView webView;

	protected Integer courseId = 0;

	public CourseAllFragment2(Integer courseId) {

		if (this.courseId != courseId) {
			try {
				// Loading happens only while courseItemList is still null; on a DbException the
				// lists keep whatever was added before the error.
				if (courseItemList == null) {
					courseItemList = MoodleApplication.db
							.findAll(Selector
									.from(CourseItem.class)
									.where("course_id", "=", courseId));
					// Each chapter goes into both lists and its modules only into the flattened
					// one, e.g. chapters A (modules a1, a2) and B (b1) give [A, a1, a2, B, b1] and
					// [A, B].
					for (CourseItem item : courseItemList) {
						mAllListView.add(item);
						mAllList.add(item);
						List<Module> modules = MoodleApplication.db
								.findAll(Selector
										.from(Module.class)
										.where("course_item_id", "=",
												item.getItemId()));
						for (Module m : modules) {
							mAllListView.add(m);
						}
					}
				}

			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		this.courseId = courseId;
		// mListView now refers to the same list object as mAllList; reloadList later assigns a new
		// list rather than changing this one.
		mListView = mAllList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.course_all_fragment, container,
				false);

		// Injection must come before the adapter is set, since it fills courseItemListView and
		// binds onItemClick.
		ViewUtils.inject(this, view);

		// Runs before any row can be toggled, so mList is set before reloadList needs it.
		initListView(view);

		courseItemListAdapter = new CourseItemListAdapter(inflater.getContext());

		courseItemListView.setAdapter(courseItemListAdapter);

		// The popup browser is built once per instance and kept across view recreations.
		if (this.mBrowserPopupWindow == null) {
			initBrowser();
		}

		return view;
	}

	protected void initListView(View view) {
		mList = mAllListView;
	}

	/**
	 * View references for a chapter row; extend is the expand arrow, whose tag holds "0" when
	 * collapsed and "1" when expanded.
	 */
	private class CourseItemHolder {

		@ViewInject(R.id.course_item_img)
		private ImageView extend;

		@ViewInject(R.id.course_item_name)
		private TextView name;

		@ViewInject(R.id.course_item_summary)
		private TextView summary;

		@ViewInject(R.id.course_item_time)
		private TextView time;

	}

	private class CourseModuleItemHolder {

		@ViewInject(R.id.course_item_download)
		private Button download;

		@ViewInject(R.id.course_item_name)
		private TextView name;

		@ViewInject(R.id.course_item_second_img)
		private ImageView resType;

	}

	private class CourseItemListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;

		public CourseItemListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListView.size();
		}

		@Override
		public Object getItem(int position) {
			return mListView.get(position);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			// A recycled view is rebound only when its holder type matches the item at this
			// position, since chapter and module rows use different layouts and the adapter
			// declares no separate view types; otherwise a fresh view is built.
			if (view == null) {
				view = createView(position);
			} else {
				if (view.getTag() instanceof CourseItemHolder) {

					if (getItem(position) instanceof CourseItem) {

						CourseItemHolder holder = (CourseItemHolder) view
								.getTag();

						CourseItem item = (CourseItem) getItem(position);

						holder.summary.setText(item.getSummary());

						holder.name.setText(item.getName());

						setNarrow(item, holder);

					} else {
						view = createView(position);
					}

				} else {

					Object item = getItem(position);

					if (getItem(position) instanceof Module) {

						CourseModuleItemHolder holder = (CourseModuleItemHolder) view
								.getTag();

						holder.name.setText(((Module) getItem(position)).getName()
								+ "    "
								+ ((Module) getItem(position)).getModplural());

						holder.resType.setBackgroundResource(R.drawable.res_file);

						// The position is stored on the button's tag, and setDownload replaces the
						// click listener, so the recycled button acts for the new module.
						holder.download.setTag(position);

						setDownload(item, holder, position);

					} else {
						view = createView(position);
					}

				}

			}

			return view;
		}

		private View createView(int position) {

			View view;

			Object item = getItem(position);

			if (item instanceof CourseItem) {
				view = mInflater.inflate(R.layout.course_first_item, null);
				CourseItemHolder holder = new CourseItemHolder();
				ViewUtils.inject(holder, view);
				view.setTag(holder);
				holder.summary.setText(((CourseItem) item).getSummary());
				holder.name.setText(((CourseItem) item).getName());
				setNarrow(item, holder);
			} else {
				view = mInflater.inflate(R.layout.course_second_item, null);
				CourseModuleItemHolder holder = new CourseModuleItemHolder();
				ViewUtils.inject(holder, view);
				view.setTag(holder);
				holder.name.setText(((Module) item).getName() + "    "
						+ ((Module) item).getModplural());
				holder.resType.setBackgroundResource(R.drawable.res_file);
				holder.download.setTag(position);
				setDownload(item, holder, position);
			}

			return view;
		}

		/**
		 * Sets up a module row's download button from its stored Content row. Only modules whose
		 * modplural equals the literal below show a button, and its label and enabled state follow
		 * the saved progress.
		 */
		private void setDownload(final Object item,
				final CourseModuleItemHolder holder, int position) {

			if ("文件".equals(((Module) item).getModplural())) {

				holder.download.setVisibility(View.VISIBLE);

				Content content = null;
				try {
					content = MoodleApplication.db.findFirst(Selector
							.from(Content.class)
							.where("module_id", "=",
									((Module) item).getModuleId()));
				} catch (DbException e1) {
					e1.printStackTrace();
				}

				// A file module without a stored file (the site sent none) has nothing to download.
				if (content == null) {
					holder.download.setVisibility(View.INVISIBLE);
					return;
				}

				// isDelete == 1 offers a fresh download whatever the progress. Otherwise, progress
				// 100 means finished and disabled, 0 to 99 offers resuming, and a negative value
				// offers a download.
				if (content.isDelete == 1) {
					holder.download.setEnabled(true);
					holder.download.setText("下载");
				} else {
					if (100 == content.getProgress()) {
						holder.download.setEnabled(false);
						holder.download.setText("已下载");
					} else if (content.getProgress() >= 0
							&& 100 > content.getProgress()) {
						holder.download.setEnabled(true);
						holder.download.setText("继续");
					} else if (content.getProgress() < 0) {
						holder.download.setEnabled(true);
						holder.download.setText("下载");
					}
				}

				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View clickedView) {

						// The row is read again at click time, so the saved path and state reflect
						// any download started since the row was bound.
						Content file = null;
						try {
							file = MoodleApplication.db.findFirst(Selector
									.from(Content.class).where("module_id",
											"=", ((Module) item).getModuleId()));
						} catch (DbException e2) {
							e2.printStackTrace();
						}

						if (file != null) {

							try {

								String filePath = file.getFilePath();

								String fileName;

								// First download: a random name keeps the server file's extension,
								// e.g. "notes.pdf" becomes "<uuid>.pdf" under fileDIR, and a name
								// without a dot gets the UUID alone. Later clicks reuse the saved
								// path, so the same file is targeted again.
								if (filePath == null) {

									String extend = file.getFileName().lastIndexOf(".") < 0 ? ""
											: file.getFileName()
											.substring(
													file.getFileName()
															.lastIndexOf("."));

									fileName = UUID.randomUUID().toString() + extend;

									filePath = MoodleApplication.fileDIR + File.separator + fileName;
								} else {
									fileName = filePath.substring(filePath
											.lastIndexOf(File.separator) + 1);
								}

								// The session token from MoodleApplication is appended to the
								// stored file URL as an extra parameter.
								String url = file.getFileUrl() + "&token=" + MoodleApplication.token;

								// Progress 0 and isDelete 0 are saved before the download starts,
								// so a rebind during the download shows the resume label rather
								// than a fresh download.
								file.setProgress(0);

								file.setIsDelete(0);

								// The path must be saved here because onSuccess finds this row
								// again by matching filepath against the downloaded file's
								// absolute path.
								file.setFilePath(filePath);

								MoodleApplication.db.saveOrUpdate(file);

								MoodleApplication.downloadManager
										.addNewDownload(
												url,
												fileName,
												filePath,
												true,
												false,
												new RequestCallBack<File>() {

													@Override
													public void onLoading(
															long total, long current,
															boolean isUploading) {

													}

													@Override
													public void onSuccess(
															ResponseInfo<File> fileResponseInfo) {
														File file = fileResponseInfo.result;
														if (file != null) {
															try {
																// The row is found only if the downloaded file's
																// absolute path equals the filepath saved at click
																// time.
																Content cFile = MoodleApplication.db
																		.findFirst(Selector
																				.from(Content.class)
																				.where("filepath",
																						"=",
																						file.getAbsolutePath()));
																cFile.setProgress(100);
																MoodleApplication.db
																		.saveOrUpdate(cFile);
																holder.download
																		.setText("已下载");
																holder.download
																		.setEnabled(false);
															} catch (DbException e) {
																e.printStackTrace();
																// On a database error the button goes back to the
																// enabled download label so the user can start
																// again.
																holder.download
																		.setText("下载");
																holder.download
																		.setEnabled(true);
															}
														}
													}

													@Override
													public void onStart() {
														// The button is disabled for the duration of the
														// download, so it cannot be clicked again until a
														// callback below re-enables it.
														holder.download
																.setText("下载中");
														holder.download
																.setEnabled(false);
													}

													@Override
													public void onFailure(
															HttpException e,
															String s) {
														// After a failure the button is re-enabled with the
														// download label; progress in the database stays 0,
														// so a later rebind shows the resume label.
														holder.download
																.setText("下载");
														holder.download
																.setEnabled(true);
													}
												});

							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
				};

				holder.download.setOnClickListener(listener);

			} else {
				// Non-file modules hide the button but keep its space, since an INVISIBLE view
				// still takes part in layout.
				holder.download.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Draws a chapter row as expanded or collapsed according to mClickList and wires its arrow
		 * to toggle that state.
		 */
		private void setNarrow(final Object item, final CourseItemHolder holder) {

			if (mClickList.contains(item)) {
				holder.summary.setVisibility(View.VISIBLE);
				holder.extend.setTag("1");
				holder.extend.setImageResource(R.drawable.narrow_up);
			} else {
				holder.summary.setVisibility(View.GONE);
				holder.extend.setTag("0");
				holder.extend.setImageResource(R.drawable.narrow_down);
			}

			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {

					// The arrow's tag decides the direction, and mClickList is updated to match so
					// later rebinds agree. Expanding splices the chapter's modules in with
					// reloadList type 1, and collapsing removes them with type 0.
					if ("0".equals(clickedView.getTag())) {

						if (!mClickList.contains(item)) {
							mClickList.add(item);
						}

						holder.summary.setVisibility(View.VISIBLE);
						holder.extend.setTag("1");
						holder.extend.setImageResource(R.drawable.narrow_up);
						reloadList(item, 1);
					} else {
						if (mClickList.contains(item)) {
							mClickList.remove(item);
						}
						holder.summary.setVisibility(View.GONE);
						holder.extend.setTag("0");
						holder.extend.setImageResource(R.drawable.narrow_down);
						reloadList(item, 0);
					}

				}
			};

			holder.extend.setOnClickListener(listener);
		}
	}

	@OnItemClick(R.id.course_item_list)
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		itemClick(parent, view, position, id);
	}

	protected void itemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The adapter draws mListView, so the tapped position indexes that list; chapter rows fall
		// through without action.
		Object o = mListView.get(position);

		if (o instanceof Module) {

			Module m = (Module) o;

			String modName = m.getModName();
			// url, page, quiz and assign modules open their URL in HtmlActivity, forum modules
			// open TalkActivity with the module's instance id, and any other module type does
			// nothing.
			if ("url".equalsIgnoreCase(modName)
					|| "page".equalsIgnoreCase(modName)
					|| "quiz".equalsIgnoreCase(modName)
					|| "assign".equalsIgnoreCase(modName)) {
				startBrowser(m.getUrl());
			} else if ("forum".equalsIgnoreCase(modName)) {
				Intent intent = new Intent(getActivity(), TalkActivity.class);
				intent.putExtra("id", m.getInstance());
				startActivity(intent);
			}
		}
	}

	/**
	 * Closing the popup replaces its page with an empty white one.
	 */
	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			clearBrowser();
			webView.clearView();
		}
	};

	protected void clearBrowser() {
		String html = "<!DOCTYPE html><html><body bgcolor='white'></body></html>";
		webView.loadData(html, "text/html", "utf-8");
	}

	/**
	 * Builds the popup browser: a full-screen window holding a WebView with JavaScript and plugins
	 * on, a return icon that dismisses the window, and login as the first page.
	 */
	protected void initBrowser() {

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.html,
				null);

		webView = (WebView) layout.findViewById(R.id.html);

		layout.findViewById(R.id.return_icon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mBrowserPopupWindow.dismiss();
					}
				});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		webView.setLayoutParams(params);

		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView web, String url) {

				// Returning true after loadUrl keeps every followed link inside this WebView
				// instead of handing it to another app.
				web.loadUrl(url);

				return true;
			}

			@Override
			public void onPageFinished(WebView web, String url) {

				if (login.equals(url)) {
					clearBrowser();
				}
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {
		});

		// The final false makes the window non-focusable at first; showPopWindow makes it
		// focusable after showing it and calls update to apply that.
		mBrowserPopupWindow = new PopupWindow(layout,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, false);

		mBrowserPopupWindow.setOnDismissListener(onDismissListener);

		webView.loadUrl(login);

	}

	protected void showPopWindow() {

		// Requires initBrowser to have run and this fragment's view to exist, since the window is
		// anchored to getView().
		mBrowserPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// 设置popupWindow显示的位置，参数依次是参照View，对齐方式，x轴的偏移量，y轴的偏移量

		mBrowserPopupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);

		// 设置popupWindow外部可点击

		mBrowserPopupWindow.setOutsideTouchable(true);

		// 获得焦点

		mBrowserPopupWindow.setFocusable(true);

		View view = mBrowserPopupWindow.getContentView();

		view.requestFocus();

		mBrowserPopupWindow.update();
	}

	private void startBrowser(String url) {

		Intent intent = new Intent(getActivity(), HtmlActivity.class);

		intent.putExtra("url", url);

		startActivity(intent);

	}

	// type 0: 收起该章节的模块, type 1: 展开该章节的模块
	private synchronized void reloadList(Object item, int type) {

		// Rebuilds the displayed list around one chapter. mList supplies the modules when
		// expanding, and the next chapter in mAllList marks where they end. Any type other than 0
		// or 1 leaves the displayed list empty.
		List temp = new ArrayList();

		int len = mListView.size();

		// start is the chapter's index in the flattened list, allCurrent its index among chapters,
		// and listCurrent its index among shown rows.
		int start = mList.indexOf(item);

		int allCurrent = mAllList.indexOf(item);

		int listCurrent = mListView.indexOf(item);

		int end;

		switch (type) {

		case 0:
			// Collapsing keeps the rows up to and including the chapter and resumes at the next
			// chapter, e.g. shown [A, a1, a2, B], collapsing A: B is at index 3, giving [A] + [B].
			// The last chapter has no successor, so every row after it is dropped.
			if (allCurrent + 1 < mAllList.size()) {
				end = mListView.indexOf(mAllList.get(allCurrent + 1));
				temp.addAll(mListView.subList(0, listCurrent + 1));
				temp.addAll(mListView.subList(end, len));
			} else {
				temp.addAll(mListView.subList(0, listCurrent + 1));
			}

			break;
		case 1:
			// Expanding replaces the chapter row with the chapter plus its modules from mList,
			// e.g. mList [A, a1, a2, B, b1], shown [A, B], expanding A: start 0, end 3, giving []
			// + [A, a1, a2] + [B]. For the last chapter the modules run to the end of mList and
			// nothing follows.
			if (allCurrent + 1 < mAllList.size()) {
				end = mList.indexOf(mAllList.get(allCurrent + 1));
				temp.addAll(mListView.subList(0, listCurrent));
				temp.addAll(mList.subList(start, end));
				temp.addAll(mListView.subList(listCurrent + 1, len));
			} else {
				end = mList.size();
				temp.addAll(mListView.subList(0, listCurrent));
				temp.addAll(mList.subList(start, end));
			}

			break;
		default:
			break;
		}

		// A new list is assigned and the adapter is notified, so getCount and getItem read the new
		// rows.
		mListView = temp;

		courseItemListAdapter.notifyDataSetChanged();
	}

}
