/*
 * Shows the current user's locally stored manuscripts as a paged list grouped by day, with a menu
 * on each row and bulk select, delete and upload. onCreate settles the login first: a local login,
 * then an app key login in the background, and otherwise the login screen. It then loads page 1
 * from the database and, when online, starts a background thread that asks the server for audit
 * statuses and writes them back. Rows are maps shared by the activity and the adapter, and the
 * selection lives in two shared collections that checkboxes and select all update and that are
 * cleared whenever page 1 is rebuilt. Uploads are queued in the upload task manager, whose
 * broadcasts update the matching visible row while getView redraws rows from task state; deletes
 * are confirmed in a dialog, run on a worker, and end with a reload.
 */
package com.belbevik.paike.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.bean.ManuscriptBean;
import com.belbevik.paike.data.Const;
import com.belbevik.paike.data.DBHelper;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UploadTask;
import com.belbevik.paike.data.UploadTaskManger;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.DateTime;
import com.belbevik.paike.utils.MyHttpClient;
import com.belbevik.paike.view.FrameTopBack;
import com.belbevik.paike.view.MyListView;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "Upload";
    /**
     * One HTTP client shared by the status query and the remote branch of the delete thread.
     */
    private MyHttpClient httpClient = new MyHttpClient();
    /**
     * Set to this activity in onCreate and used for toasts, dialogs, intents and the adapter.
     */
    Context context;

    private UserManager userManager;
    private UploadTaskManger uploadTaskManger;
    private DBHelper db;

    private RelativeLayout relative_upload;
    private RelativeLayout relative_main;
    private LinearLayout linear_bottom;
    private MyListView list_manuscripts;
    private ImageView img_empty;
    private Button btn_delete;
    private Button btn_selectall;
    private Button btn_upload;
    private Button btn_upload_cancel;
    private FrameTopBack upload_back;
    private ProgressDialog progressDialog;

    /**
     * Manuscript beans that are currently checked. The bulk delete and upload buttons read it,
     * while checkbox changes, select all and initCheckBox write it. A LinkedHashSet keeps
     * iteration in the order items were added.
     */
    private LinkedHashSet<ManuscriptBean> manuscriptsSelected = new LinkedHashSet<ManuscriptBean>();
    /**
     * Checked state by adapter position, separator rows included, so its keys follow the layout of
     * manuscripts. getView reads it to restore each checkbox, and initCheckBox rebuilds it with
     * every position false.
     */
    private Map<Integer, Boolean> selectedIndex = new HashMap<Integer, Boolean>();
    /**
     * One-based page number passed to the database query. refreshList resets it to 1 and load more
     * increments it before loading.
     */
    private int currentPage = 1;
    /**
     * Manuscripts read per page. loadData also compares the total row count against it to decide
     * when the footer shows finished.
     */
    private int pageSize = 20;

    /**
     * Rows of the list, shared by reference with the adapter. Each row is a map whose type is
     * separator with a date string as value, or entity with a ManuscriptBean as value.
     */
    private ArrayList<Map<String, Object>> manuscripts;
    ManuscriptListAdapter adapter;

    /**
     * One instance reused by every caller. Each place that starts it checks isRunning first, so a
     * check already running is not started again.
     */
    private UpdateStatusThread updateStatusThread = new UpdateStatusThread();

    /**
     * List position, header views included, of the row whose bottom menu is open, or -1 when no
     * menu is open.
     */
    private int lastExpandedPosition = -1;
    /**
     * Date text of the last separator added. It carries over between pages so a day that spans two
     * pages gets one separator, and refreshList clears it.
     */
    String tmpLastSeparator = "";

    /**
     * Wires views and listeners, settles the login state and ends by loading the first page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);

        context = this;
        userManager = UserManager.getInstance(context);
        uploadTaskManger = UploadTaskManger.getInstance(context);

        relative_upload = (RelativeLayout) findViewById(R.id.relative_upload);
        relative_main = (RelativeLayout) findViewById(R.id.relative_main);
        linear_bottom = (LinearLayout) findViewById(R.id.linear_bottom);
        list_manuscripts = (MyListView) findViewById(R.id.list_manuscripts);
        img_empty = (ImageView) findViewById(R.id.img_empty);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_selectall = (Button) findViewById(R.id.btn_selectall);
        btn_upload = (Button) findViewById(R.id.btn_upload);
        btn_upload_cancel = (Button) findViewById(R.id.btn_upload_cancel);
        upload_back = (FrameTopBack) findViewById(R.id.upload_back);

        db = DBHelper.getInstance(context);

        // Not logged in first gets a local login attempt. Only if it is still not logged in
        // afterwards does the login screen open.
        if (userManager.getLoginStatus() == UserManager.STATUS_NOT_LOGEDIN) {
            userManager.loginLocal();
        }

        // Read again after loginLocal, so a successful local login skips the redirect. finish and
        // return end onCreate before any list setup, so nothing below runs for a user who is sent
        // to log in.
        if (userManager.getLoginStatus() == UserManager.STATUS_NOT_LOGEDIN) {
            Intent intent = new Intent(context, UserLoginActivity.class);
            // The login screen receives this activity's class as targetClass.
            intent.putExtra("targetClass", context.getClass());
            startActivity(intent);
            finish();
            return;
        } else if (userManager.getLoginStatus() == UserManager.STATUS_LOGEDIN_LOCAL) {
            // A local-only login starts LoginThread to log in by app key in the background; on
            // success its complete step starts the status check.
            new LoginThread().start();
        }
        // Checked apart from the chain above, so a status that is online at this point starts
        // the status check.
        if (userManager.getLoginStatus() == UserManager.STATUS_LOGEDIN_ONLINE) {
            if (!updateStatusThread.isRunning) {
                updateStatusThread.start();
            }
        }

        list_manuscripts.setViewSkin(getResources().getColor(R.color.grey), R.drawable.bt_loading, R.drawable.bt_loading);
        list_manuscripts.setDivider(null);
        // A transparent selector draws no highlight on a pressed row.
        list_manuscripts.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        list_manuscripts.setOnItemClickListener(this);
        list_manuscripts.setOnRefreshListener(new MyListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull to refresh reloads page 1 from the database and also starts the
                        // server status check when it is not already running.
                        refreshList();
                        if (!updateStatusThread.isRunning) {
                            updateStatusThread.start();
                        }

                        Globle.log(TAG, "onRefresh");
                    }
                }
        );
        list_manuscripts.setOnLoadMoreListener(new MyListView.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        // Load more and a footer tap both advance the page before loadData appends
                        // that page to the rows.
                        currentPage++;
                        loadData();

                        Globle.log(TAG, "onLoadMore");
                    }
                }
        );
        list_manuscripts.setOnClickFooterListener(new MyListView.OnClickFooterListener() {
                    @Override
                    public void onClickFooter() {
                        currentPage++;
                        loadData();

                        Globle.log(TAG, "onClickFooter");
                    }
                }
        );

        btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete works on a copy of the selected set; the reload after
                        // deleting clears the set.
                        if (manuscriptsSelected.isEmpty()) {
                            Toast.makeText(context, "请选择稿件", Toast.LENGTH_SHORT).show();
                        } else {
                            deleteManuscriptsConfirm(manuscriptsSelected);
                        }

                        // The analytics event is sent whether or not anything was selected.
                        StatService.onEvent(
                                context,
                                Globle.BAIDU_STAT_EVENT_ID_MANUSCRIPT_LIST, "删除"
                        );
                    }
                }
        );

        btn_selectall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Counts entity rows only, since separator rows hold a date string.
                        // Example: rows separator, entity, entity give size_visible 2.
                        int size_visible = 0;
                        for (int i = 0; i < manuscripts.size(); i++) {
                            if (manuscripts.get(i).get("value") instanceof ManuscriptBean) {
                                size_visible++;
                            }
                        }
                        if (manuscripts.size() > 0) {
                            // Fewer checked beans than entity rows means select all; otherwise
                            // every row is cleared. Example: with 3 entity rows, 2 checked selects
                            // all and 3 checked clears all.
                            if (manuscriptsSelected.size() < size_visible) {
                                for (int i = 0; i < manuscripts.size(); i++) {
                                    selectedIndex.put(i, true);
                                }
                            } else if (manuscriptsSelected.size() >= size_visible) {
                                for (int i = 0; i < manuscripts.size(); i++) {
                                    selectedIndex.put(i, false);
                                }
                            }

                            // Brings the bean set in line with the position map. Separator
                            // positions are marked too, but only ManuscriptBean values enter or
                            // leave the set.
                            for (int pos : selectedIndex.keySet()) {
                                boolean isChecked = selectedIndex.get(pos);
                                Object tmp = manuscripts.get(pos).get("value");
                                if (tmp instanceof ManuscriptBean) {
                                    if (isChecked) {
                                        manuscriptsSelected.add((ManuscriptBean) tmp);
                                    } else {
                                        manuscriptsSelected.remove(tmp);
                                    }
                                }
                            }

                            // The redraw makes getView restore every checkbox from selectedIndex.
                            adapter.notifyDataSetChanged();
                            StatService.onEvent(
                                    context,
                                    Globle.BAIDU_STAT_EVENT_ID_MANUSCRIPT_LIST, "全选"
                            );
                        }
                    }
                }
        );
        btn_upload.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!manuscriptsSelected.isEmpty()) {
                            int count_to_upload = 0;
                            // Only draft manuscripts are queued. An existing task that is
                            // waiting, canceled or failed is reset, and one that is canceling is
                            // resumed. Any other task state is left alone and not counted, so a
                            // selection made only of those ends in the toast below.
                            for (ManuscriptBean manuscript : manuscriptsSelected) {
                                if (manuscript.getStatus() == Const.MANU_STATUS_DRAFT) {
                                    if (uploadTaskManger.containsTask(manuscript.getId())) {
                                        UploadTask task = uploadTaskManger.getTask(manuscript.getId());
                                        if (task.getStatus() == UploadTask.STATUS_WAITING ||
                                                task.getStatus() == UploadTask.STATUS_CANCELED ||
                                                task.getStatus() == UploadTask.STATUS_FAILED
                                                ) {
                                            task.reset();
                                            count_to_upload++;
                                        } else if (task.getStatus() == UploadTask.STATUS_CANCELING) {
                                            task.resume();
                                            count_to_upload++;
                                        }
                                    } else {
                                        uploadTaskManger.addTask(manuscript.getId());
                                        count_to_upload++;
                                    }
                                }
                            }
                            if (count_to_upload <= 0) {
                                Toast.makeText(
                                        context,
                                        "请选择未上传的稿件",
                                        Toast.LENGTH_SHORT
                                ).show();
                            } else {
                                // Queuing alone does not run anything; startNextTask is asked to
                                // begin once at least one task was queued or revived.
                                uploadTaskManger.startNextTask();
                            }

                        } else {
                            Toast.makeText(context, "请选择稿件", Toast.LENGTH_SHORT).show();
                        }

                        StatService.onEvent(
                                context,
                                Globle.BAIDU_STAT_EVENT_ID_MANUSCRIPT_LIST, "上传"
                        );
                    }
                }
        );
        btn_upload_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels every task in the manager, not only those for the selected manuscripts.
                uploadTaskManger.cancelAllTasks();
                StatService.onEvent(
                        context,
                        Globle.BAIDU_STAT_EVENT_ID_MANUSCRIPT_LIST, "取消上传"
                );
            }
        });

        upload_back.setOnClickLeftTop(new FrameTopBack.OnClickLeftTopListener() {
                    @Override
                    public void clickLeftTop() {

                        StatService.onEvent(
                                context,
                                Globle.BAIDU_STAT_EVENT_ID_MANUSCRIPT_LIST, "返回"
                        );
                        finish();
                    }
                }
        );
        // Setting a click listener makes this layout clickable, so taps on it are consumed here
        // and not passed on.
        relative_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        list_manuscripts.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves each touch to the list's own handling.
                return false;
            }
        });

        refreshList();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so task broadcasts reach this screen only
        // while it is in the foreground; rows drawn later still read task state in getView.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UploadTask.BROADCAST_ACTION_FILTER);
        registerReceiver(broadcastReceiver, intentFilter);
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        StatService.onPause(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views shift list positions, so subtracting their count gives the index into
        // manuscripts. The size check skips taps past the data, such as on the footer. Separator
        // rows report disabled in the adapter, so taps on them never get here.
        int positionData = position - list_manuscripts.getHeaderViewsCount();
        if (manuscripts.size() - 1 >= positionData) {
            final ManuscriptBean manuscript = (ManuscriptBean) manuscripts.get(positionData).get("value");
            // Entity rows carry a ManuscriptViewHolder as their tag.
            final ManuscriptListAdapter.ManuscriptViewHolder holder = (ManuscriptListAdapter.ManuscriptViewHolder) view.getTag();
            // Tapping an open row closes its menu. Tapping another row closes the previously open
            // one first, so at most one menu shows at a time.
            if (holder.relative_bottom.getVisibility() == View.VISIBLE) {
                holder.relative_bottom.setVisibility(View.GONE);
                lastExpandedPosition = -1;
            } else {
                // Turns the stored list position into an index among the visible children. When -1
                // is stored or the row has scrolled away, the index falls outside the children,
                // getChildAt gives null and nothing is closed.
                View lastExpanded = list_manuscripts.getChildAt(lastExpandedPosition - list_manuscripts.getFirstVisiblePosition());
                if (lastExpanded != null) {
                    try {
                        ManuscriptListAdapter.ManuscriptViewHolder lastHolder = (ManuscriptListAdapter.ManuscriptViewHolder) lastExpanded.getTag();
                        if (lastHolder != null) {
                            lastHolder.relative_bottom.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                holder.relative_bottom.setVisibility(View.VISIBLE);
                // The list position, not positionData, is stored so the lookup above lines up with
                // getFirstVisiblePosition.
                lastExpandedPosition = position;
            }

            int status = manuscript.getStatus();
            // Stays 0 when the manager has no task for this manuscript.
            int dynamicStatus = 0;
            if (uploadTaskManger.containsTask(manuscript.getId())) {
                dynamicStatus = uploadTaskManger.getTask(manuscript.getId()).getStatus();
            }

            // Menu slots start at upload and edit, then the checks below switch them to cancel or
            // view as the statuses require; a later check overrides an earlier one.
            showMenuItemUpload(holder);
            showMenuItemEdit(holder);
            holder.btn_menu_upload.setEnabled(true);//上传按钮是否可用
            // Upload is enabled only for a draft, and disabled again when the task has succeeded.
            if (status == Const.MANU_STATUS_DRAFT/*待上传*/) {
                holder.btn_menu_upload.setEnabled(true);
            } else {
                holder.btn_menu_upload.setEnabled(false);
            }
            // A running or waiting task replaces the upload button with the cancel button.
            if (dynamicStatus == UploadTask.STATUS_RUNNING/*上传中*/
                    || dynamicStatus == UploadTask.STATUS_WAITING/*等待上传*/) {
                showMenuItemUploadCancel(holder);
            }
            if (dynamicStatus == UploadTask.STATUS_SUCCEED/*上传成功*/) {
                holder.btn_menu_upload.setEnabled(false);
            }

            // Auditing, audit pass and square swap edit for view, which opens the manuscript by
            // its remote id.
            if (status == Const.MANU_STATUS_AUDITING
                    || status == Const.MANU_STATUS_AUDIT_PASS
                    || status == Const.MANU_STATUS_SQUARE
                    ) {
                showMenuItemView(holder);
            }

            // Listeners are set on every tap and capture this row's manuscript, replacing any that
            // an earlier tap set on the same view.
            holder.btn_menu_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follows the same queue rules as the bulk upload button: a draft without a
                    // task gets one, a waiting, canceled or failed task is reset and a canceling
                    // task is resumed.
                    if (manuscript.getStatus() == Const.MANU_STATUS_DRAFT) {
                        if (uploadTaskManger.containsTask(manuscript.getId())) {
                            UploadTask task = uploadTaskManger.getTask(manuscript.getId());
                            if (task.getStatus() == UploadTask.STATUS_WAITING ||
                                    task.getStatus() == UploadTask.STATUS_CANCELED ||
                                    task.getStatus() == UploadTask.STATUS_FAILED
                                    ) {
                                task.reset();
                            } else if (task.getStatus() == UploadTask.STATUS_CANCELING) {
                                task.resume();
                            }
                        } else {
                            uploadTaskManger.addTask(manuscript.getId());
                        }
                    }
                    // Runs whether or not this tap queued anything, so the manager is nudged even
                    // for a manuscript that is not a draft.
                    uploadTaskManger.startNextTask();
                }
            });
            holder.btn_menu_upload_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels only this manuscript's task.
                    uploadTaskManger.cancelTask(manuscript.getId());
                }
            });
            holder.btn_menu_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The materials are read from the database by manuscript id and attached to
                    // the bean before the bean goes into the intent.
                    ArrayList<FileBean> materials = db.findMaterialsByPid(manuscript.getId());
                    manuscript.setMaterials(materials);

                    Intent intent = new Intent(context, EditActivity.class);
                    intent.putExtra("manuscriptToDisplay", manuscript);
                    startActivity(intent);
                }
            });
            holder.btn_menu_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SquareDetailsActivity.class);
                    // The view screen receives the remote id, not the local one.
                    intent.putExtra("id", manuscript.getRid());
                    startActivity(intent);
                }
            });
            holder.btn_menu_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A one-item set lets a single row share the bulk confirmation dialog and
                    // delete thread.
                    LinkedHashSet<ManuscriptBean> manuscriptBeans = new LinkedHashSet<ManuscriptBean>();
                    manuscriptBeans.add(manuscript);
                    deleteManuscriptsConfirm(manuscriptBeans);
                }
            });

            StatService.onEvent(
                    context,
                    Globle.BAIDU_STAT_EVENT_ID_MANUSCRIPT_LIST, "点击列表项"
            );
        }
    }

    private void initMenu(View view, int position) {
    }

    /**
     * Upload and cancel share one slot: showing one hides the other.
     */
    private void showMenuItemUpload(ManuscriptListAdapter.ManuscriptViewHolder holder) {
        holder.btn_menu_upload.setVisibility(View.VISIBLE);
        holder.btn_menu_upload_cancel.setVisibility(View.GONE);
    }

    private void showMenuItemUploadCancel(ManuscriptListAdapter.ManuscriptViewHolder holder) {
        holder.btn_menu_upload.setVisibility(View.GONE);
        holder.btn_menu_upload_cancel.setVisibility(View.VISIBLE);
    }

    /**
     * Edit and view share one slot in the same way.
     */
    private void showMenuItemEdit(ManuscriptListAdapter.ManuscriptViewHolder holder) {
        holder.btn_menu_edit.setVisibility(View.VISIBLE);
        holder.btn_menu_view.setVisibility(View.GONE);
    }

    private void showMenuItemView(ManuscriptListAdapter.ManuscriptViewHolder holder) {
        holder.btn_menu_edit.setVisibility(View.GONE);
        holder.btn_menu_view.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and only finishes the activity; every other key goes to the
        // default handling.
        boolean ret;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }


    private void goBack() {
        finish();
    }

    private void refreshList() {
        // Cleared in place rather than replaced, so the adapter, which holds the same list, drops
        // the old rows too.
        if (manuscripts != null) {
            manuscripts.clear();
        }

        // Resetting the page, the separator tracker and the open-menu position makes the next
        // loadData build page 1 from scratch.
        currentPage = 1;
        tmpLastSeparator = "";
        lastExpandedPosition = -1;

        loadData();
    }

    private void loadData() {
        // Created on the first load; after that, rows are appended to the same list.
        if (manuscripts == null) {
            manuscripts = new ArrayList<Map<String, Object>>();
        }

        // Reads one page of the current user's manuscripts; pages accumulate because their rows
        // are appended.
        ArrayList<ManuscriptBean> list = db.findManuscripts(userManager.getCurrentUser().getId(), currentPage, pageSize);
        if (list != null && list.size() > 0) {
            for (ManuscriptBean manuscript : list) {
                // A separator row goes before the first manuscript of each new day, in the order
                // the database returns them. Example: two manuscripts on one day then one on the
                // next give separator, entity, entity, separator, entity.
                String separator_content = DateTime.getDateFormated("yyyy-MM-dd", manuscript.getTime());
                if (!separator_content.equals(tmpLastSeparator)) {
                    Map<String, Object> separator = new HashMap<String, Object>();
                    separator.put("type", "separator");
                    separator.put("value", separator_content);
                    manuscripts.add(separator);
                    tmpLastSeparator = separator_content;
                }

                Map<String, Object> item = new HashMap<String, Object>();
                item.put("type", "entity");
                item.put("value", manuscript);
                manuscripts.add(item);
            }
        } else if (currentPage > 1) {
            list_manuscripts.showFooterFinished();
        }

        // Page 1 gets a new adapter, whose constructor clears the selection and hides the bottom
        // bar. Later pages reuse the adapter, so checked rows stay checked.
        if (currentPage == 1) {
            adapter = new ManuscriptListAdapter(context, manuscripts);
            list_manuscripts.setAdapter(adapter);
        } else {
            adapter.setData(manuscripts);
            adapter.notifyDataSetChanged();
        }

        // Counts rows, separators included, across all loaded pages. Example: a first page of 5
        // manuscripts over 2 days gives 7 rows, below 20, so the footer shows finished.
        if (manuscripts.size() < pageSize) {
            list_manuscripts.showFooterFinished();
        }

        // An empty row list hides the list and shows the empty image.
        if (manuscripts.isEmpty()) {
            list_manuscripts.setVisibility(View.GONE);
            img_empty.setVisibility(View.VISIBLE);
        } else {
            list_manuscripts.setVisibility(View.VISIBLE);
            img_empty.setVisibility(View.GONE);
        }

        // Both the pull-to-refresh and the load-more indicators are ended, whichever of them
        // started the load.
        list_manuscripts.onRefreshComplete();
        list_manuscripts.onLoadMoreComplete();
    }

    /**
     * The parameter named manuscripts hides the row list field inside this method. Nothing is
     * deleted until the positive button is tapped.
     */
    private void deleteManuscriptsConfirm(final LinkedHashSet<ManuscriptBean> manuscripts) {
        String msg = "";

        int count_selected = manuscripts.size();
        // An empty set only shows a toast and opens no dialog.
        if (count_selected == 0) {
            Toast.makeText(context, "您未选择稿件", Toast.LENGTH_SHORT).show();
        } else {
            // One manuscript is named by its title in the message and more are named by their
            // count; the loop reads only the first element and breaks.
            if (count_selected == 1) {
                for (ManuscriptBean manuscript : manuscripts) {
                    msg = "确定删除稿件“" + manuscript.getTitle() + "”？";
                    break;
                }
            } else {
                msg = "确定删除 " + count_selected + " 篇稿件？";
            }

            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(msg)
                    .setPositiveButton(
                            "确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // false keeps the delete local; the thread copies the set
                                    // before it runs.
                                    new DeleteManuscriptsThread(manuscripts, false).start();
                                }
                            }
                    )
                    .setNegativeButton(
                            "取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            }
                    )
                    .create();
            dialog.show();
        }
    }

    /**
     * Deletes manuscripts and their materials from the database on a worker while a modal progress
     * dialog shows, then reports the count and reloads the list.
     */
    class DeleteManuscriptsThread extends MyThread {

        private LinkedHashSet<ManuscriptBean> manuscriptBeans;
        /**
         * Counts only manuscripts that were actually deleted, for the final toast.
         */
        private int count_deleted = 0;
        /**
         * When true, a manuscript with a remote id is deleted on the server first and removed
         * locally only when the server answers with success.
         */
        private boolean includeRemote = false;

        public DeleteManuscriptsThread(LinkedHashSet<ManuscriptBean> manuscripts, boolean includeRemote) {
            // The set is copied so later changes to the caller's set, such as the reload clearing
            // the selection, do not affect the loop.
            manuscriptBeans = new LinkedHashSet<ManuscriptBean>(manuscripts);
            this.includeRemote = includeRemote;
        }

        @Override
        public void prepare() {
            // Indeterminate and not cancelable by the user; complete closes it.
            progressDialog = ProgressDialog.show(context, "", "正在删除...", true, false);
        }

        @Override
        public Object run() {
            for (ManuscriptBean manuscript : manuscriptBeans) {
                int id = manuscript.getId();
                int rid = manuscript.getRid();
                // A rid of 0 or less means the manuscript has no server copy, so it takes the
                // local branch.
                if (includeRemote && rid > 0) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("id", String.valueOf(rid)));
                    try {
                        // Logs in by app key before each remote request.
                        userManager.loginByAppKey();
                        JSONObject jsonObject = httpClient.requestJson(Globle.URL_DELETE_MANUSCRIPT, params);
                        // A code of 0 or above counts as success. A null response or a thrown
                        // exception leaves the manuscript in place and uncounted.
                        if (jsonObject != null && jsonObject.getInt("code") >= 0) {
                            db.deleteManuscript(id);
                            db.deleteMaterialsByPid(id);
                            count_deleted++;
                        }
                        Log.v(TAG, String.format("删除稿件：id: %s, rid: %s, title: %s, result: %s", id, rid, manuscript.getTitle(), jsonObject));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The manuscript row and its materials are removed by local id.
                    db.deleteManuscript(id);
                    db.deleteMaterialsByPid(id);
                    count_deleted++;

                    Log.v(TAG, String.format("删除稿件：id: %s, title: %s", id, manuscript.getTitle()));
                }
            }
            return null;
        }

        @Override
        public void complete(Object obj) {
            // Closes the dialog shown in prepare, reports how many were deleted and reloads page
            // 1, which also clears the selection.
            progressDialog.cancel();
            Toast.makeText(context, "已删除 " + count_deleted + " 篇稿件", Toast.LENGTH_LONG).show();
            refreshList();
        }
    }

    /**
     * Logs in by app key off the UI thread. Success fetches user info and starts the status
     * check. An appkey not found or expired sends the user to the login screen, and any other
     * result leaves the screen as it is.
     */
    class LoginThread extends MyThread {

        @Override
        public void prepare() {
        }

        @Override
        public Object run() {
            // The result code returned here is what complete reads back as an Integer.
            int result = userManager.loginByAppKey();
            if (result == UserManager.RESULT_SUCCESS) {
                // User info is fetched only after a successful app key login.
                userManager.getUserInfo();
            }
            return result;
        }

        @Override
        public void complete(Object obj) {
            int result = (Integer) obj;
            Globle.log(TAG, String.format("login result: %s", result));
            if (result == UserManager.RESULT_SUCCESS) {
                if (!updateStatusThread.isRunning) {
                    updateStatusThread.start();
                }
            } else if (result == UserManager.RESULT_LOGINBYKEY_APPKEY_NOTFOUND || result == UserManager.RESULT_LOGINBYKEY_APPKEY_EXPIRE) {
                Toast.makeText(context, "会话已过期，请重新登录", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(context, UserLoginActivity.class);
                intent.putExtra("targetClass", context.getClass());
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Runs updateStatus off the UI thread, first logging in by app key unless the login status is
     * already online. Reloads the list when a status changed.
     */
    class UpdateStatusThread extends MyThread {

        @Override
        public void prepare() {

        }

        @Override
        public Object run() {
            if (userManager.getLoginStatus() != UserManager.STATUS_LOGEDIN_ONLINE) {
                userManager.loginByAppKey();
            }
            return updateStatus();
        }

        @Override
        public void complete(Object obj) {
            // updateStatus returns 1 when it wrote a status, and that triggers a reload so the
            // list shows the new status.
            int r = (Integer) obj;
            if (r == 1) {
                refreshList();
            }
        }
    }

    /**
     * Synchronized so overlapping callers do not run the query and the database writes at the same
     * time. Only the page at currentPage is read, and only manuscripts with a remote id that are
     * auditing or audit pass are asked about. Returns 1 when at least one manuscript status was
     * written, otherwise 0.
     */
    private synchronized int updateStatus() {
        Globle.log(TAG, "updateStatus");
        int result = 0;

        ArrayList<ManuscriptBean> list = db.findManuscripts(userManager.getCurrentUser().getId(), currentPage, pageSize);
        if (list != null && list.size() > 0) {
            // Builds a comma-separated list of remote ids. Example: auditing manuscripts with rid
            // 12 and 15 give 12,15, while a draft or a rid of 0 is left out.
            String rids = "";
            for (ManuscriptBean manuscript : list) {
                Globle.log(TAG, "manuscript: " + manuscript);
                if (manuscript.getRid() > 0) {
                    int rid = manuscript.getRid();
                    int status = manuscript.getStatus();
                    if (
                            status == Const.MANU_STATUS_AUDITING
                                    || status == Const.MANU_STATUS_AUDIT_PASS
                            ) {
                        rids += (rids.length() > 0) ? "," : "";
                        rids += rid;
                    }
                }
            }

            // No candidates means no request is made and 0 is returned.
            if (rids.length() == 0) {
                return result;
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ids", rids));
            Globle.log(TAG, "getting status, ids: " + rids);
            JSONObject jsonObject = null;
            try {
                jsonObject = httpClient.requestJson(Globle.URL_STATES, params);
                // A null response returns 0 with nothing written.
                if (jsonObject == null) {
                    return result;
                }

                int result_code = jsonObject.getInt("code");
                // Only code 1 is read; any other code writes nothing.
                if (result_code == 1) {
                    // The per-manuscript entries sit under values and then statues. Each entry has
                    // an id and a status, and may carry a content array for its materials.
                    JSONArray jsonArray = jsonObject.getJSONObject("values").getJSONArray("statues");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject manuscriptStatus = jsonArray.getJSONObject(i);
                            // This id is the remote id, and the database updates below are keyed
                            // by it.
                            int rid = manuscriptStatus.getInt("id");
                            int status = manuscriptStatus.getInt("status");
                            // A draft status from the server is not written back. Any other value
                            // is stored and sets the result, so the caller reloads the list.
                            if (status != Const.MANU_STATUS_DRAFT) {//待上传
                                db.updateManuscriptStatus(rid, status, null);
                                result = 1;
                            }

                            // For audit pass, every material of the manuscript is set to audit
                            // pass at once. Otherwise, each entry in content with a non-draft
                            // status is written with its own message.
                            if (status == Const.MANU_STATUS_AUDIT_PASS) {
                                db.updateRawsStatusByManuRid(rid, Const.FILE_STATUS_AUDIT_PASS);
                            } else {
                                // optJSONArray gives null when content is absent, so such an entry
                                // updates no materials.
                                JSONArray matesStatus = manuscriptStatus.optJSONArray("content");
                                if (matesStatus != null) {
                                    for (int j = 0; j < matesStatus.length(); j++) {
                                        JSONObject mateStatus = matesStatus.getJSONObject(j);
                                        if (mateStatus.getInt("status") != Const.FILE_STATUS_DRAFT) {
                                            // Each material update has its own try, so an entry
                                            // missing a field such as msg is skipped and the rest
                                            // are still written.
                                            try {
                                                db.updateRawStatusByRid(
                                                        mateStatus.getInt("id"),
                                                        mateStatus.getInt("status"),
                                                        mateStatus.getString("msg")
                                                );
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Globle.log(TAG, "update status result: " + jsonObject);
        }

        return result;
    }

    /**
     * Handles progress broadcasts from upload tasks. It updates the visible row for the task,
     * moves the queue on after a failure or success, and shows the upload button again once
     * nothing is waiting or active.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UploadTask.BROADCAST_ACTION_FILTER)) {
                // Compared with each holder's manuscript id; 0 when absent, which findItemById
                // treats as no row.
                int taskId = intent.getIntExtra("taskId", 0);
                String taskTitle = intent.getStringExtra("title");
                int action = intent.getIntExtra("action", 0);
                long amountTransferred = intent.getLongExtra("amountTransferred", 0);
                long amountSize = intent.getLongExtra("amountSize", 0);
                int failedFilesCount = intent.getIntExtra("failedFilesCount", 0);

                // Null when the row is off screen; then only the queue and button steps below run.
                View view = findItemById(taskId);
                ManuscriptListAdapter.ManuscriptViewHolder holder = null;
                if (view != null) {
                    holder = (ManuscriptListAdapter.ManuscriptViewHolder) view.getTag();
                }

                switch (action) {
                    // Canceling and canceled draw the same row state.
                    case UploadTask.STATUS_CANCELING: {
                        if (holder != null) {
                            holder.txt_status.setText("已取消");
                            holder.relative_info.setVisibility(View.VISIBLE);
                            holder.relative_upload.setVisibility(View.INVISIBLE);
                            showMenuItemUpload(holder);
                        }
                        break;
                    }
                    case UploadTask.STATUS_CANCELED: {
                        if (holder != null) {
                            holder.txt_status.setText("已取消");
                            holder.relative_info.setVisibility(View.VISIBLE);
                            holder.relative_upload.setVisibility(View.INVISIBLE);
                            showMenuItemUpload(holder);
                        }

                        break;
                    }
                    case UploadTask.STATUS_FAILED: {
                        if (holder != null) {
                            holder.txt_status.setText("上传失败");
                            holder.relative_info.setVisibility(View.VISIBLE);
                            holder.relative_upload.setVisibility(View.INVISIBLE);
                            showMenuItemUpload(holder);
                        }

                        // A failure starts the next queued task.
                        uploadTaskManger.startNextTask();
                        break;
                    }
                    case UploadTask.STATUS_SUCCEED: {
                        if (holder != null) {
                            holder.txt_status.setText("上传成功");
                            // A success with failed files shows how many materials did not go up
                            // in place of the status info.
                            if (failedFilesCount == 0) {
                                holder.relative_info.setVisibility(View.VISIBLE);
                                holder.relative_upload.setVisibility(View.INVISIBLE);
                            } else {
                                holder.relative_info.setVisibility(View.INVISIBLE);
                                holder.relative_upload.setVisibility(View.VISIBLE);
                                holder.pb_upload.setVisibility(View.INVISIBLE);
                                holder.txt_upload_msg.setVisibility(View.VISIBLE);
                                holder.txt_upload_msg.setText("有 " + failedFilesCount + " 个素材未上传");
                            }
                            // Switches the menu slots to upload and view, with upload and edit
                            // both disabled.
                            showMenuItemUpload(holder);
                            showMenuItemView(holder);
                            holder.btn_menu_upload.setEnabled(false);
                            holder.btn_menu_edit.setEnabled(false);
                        }

                        // After a success the queue moves on, the list reloads from the database
                        // and the server status check starts if it is idle.
                        uploadTaskManger.startNextTask();
                        refreshList();
                        if (!updateStatusThread.isRunning) {
                            updateStatusThread.start();
                        }

                        break;
                    }
                    case UploadTask.STATUS_WAITING: {
                        if (holder != null) {
                            holder.txt_status.setText("等待上传");
                            holder.relative_info.setVisibility(View.INVISIBLE);
                            holder.relative_upload.setVisibility(View.VISIBLE);
                            holder.pb_upload.setVisibility(View.VISIBLE);
                            holder.pb_upload.setProgress(0);
                            holder.txt_upload_msg.setVisibility(View.INVISIBLE);
                            showMenuItemUploadCancel(holder);
                        }
                        break;
                    }
                    case UploadTask.STATUS_RUNNING: {
                        if (holder != null) {
                            holder.txt_status.setText("正在上传");
                            holder.relative_info.setVisibility(View.INVISIBLE);
                            holder.relative_upload.setVisibility(View.VISIBLE);
                            holder.pb_upload.setVisibility(View.VISIBLE);
                            // Percent from the byte counts, with a size of 0 giving 0. Example:
                            // 512 of 2048 gives 25. The multiply happens in long before the cast.
                            int progress = amountSize <= 0 ? 0 : (int) (amountTransferred * 100 / amountSize);
                            holder.pb_upload.setProgress(progress);
                            holder.txt_upload_msg.setVisibility(View.INVISIBLE);
                            showMenuItemUploadCancel(holder);
                        }

                        break;
                    }
                }

                // Once the manager reports no waiting and no active tasks, the bottom bar shows
                // the upload button again.
                if (uploadTaskManger.getWaitingTasksCount() == 0 && uploadTaskManger.getActiveTasksCount() == 0) {
                    btn_upload.setVisibility(View.VISIBLE);
                    btn_upload_cancel.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Shows the text with one button, which only dismisses the dialog.
     */
    private void alert(String text) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(
                        "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }
                )
                .create();
        dialog.show();
    }

    private View findItemById(int id) {
        // Only ids above 0 are searched, and only among visible children, so a row off screen is
        // not found.
        if (id > 0) {
            for (int i = 0; i < list_manuscripts.getChildCount(); i++) {
                View view = list_manuscripts.getChildAt(i);
                // Separator rows carry a SeparatorViewHolder tag and header or footer views carry
                // none, so both are skipped.
                if (view == null || !(view.getTag() instanceof ManuscriptListAdapter.ManuscriptViewHolder)) {
                    continue;
                }

                ManuscriptListAdapter.ManuscriptViewHolder holder = (ManuscriptListAdapter.ManuscriptViewHolder) view.getTag();
                if (holder != null && holder.id == id) {
                    return view;
                }
            }
        }
        return null;
    }


    /**
     * Adapter over the shared row list, with two kinds of row: date separators and manuscripts. It
     * also writes the activity's selection collections.
     */
    class ManuscriptListAdapter extends BaseAdapter {

        class SeparatorViewHolder {
            public TextView txt_separator;
        }

        class ManuscriptViewHolder {
            /**
             * Local manuscript id, used by findItemById to match broadcasts to rows.
             */
            public int id;
            public CheckBox chk_select;
            public TextView txt_title;
            public TextView txt_area;
            public TextView txt_time;
            public TextView txt_status;
            public RelativeLayout relative_info;
            public RelativeLayout relative_upload;
            public ProgressBar pb_upload;
            public TextView txt_upload_msg;
            public RelativeLayout relative_bottom;
            public LinearLayout linear_upload;
            public LinearLayout linear_edit;
            public LinearLayout linear_delete;
            public Button btn_menu_upload;
            public Button btn_menu_upload_cancel;
            public Button btn_menu_edit;
            public Button btn_menu_view;
            public Button btn_menu_delete;
        }

        private Context context;
        private LayoutInflater layoutInflater;
        private ArrayList<Map<String, Object>> data;

        private int resource_separator = R.layout.a_upload_separator;
        private int resource_manuscript = R.layout.a_upload_manuscript;

        /**
         * Leaves data null, so setData must be called before getCount or getView.
         */
        public ManuscriptListAdapter(Context context) {
            super();
            this.context = context;
            this.layoutInflater = LayoutInflater.from(this.context);
        }

        public ManuscriptListAdapter(Context context, ArrayList<Map<String, Object>> data) {
            super();
            this.context = context;
            this.data = data;
            this.layoutInflater = LayoutInflater.from(this.context);

            // Builds a fresh selection for the new rows, so constructing the adapter resets any
            // checked items.
            initCheckBox();
        }

        public void setData(ArrayList<Map<String, Object>> data) {
            // Only swaps the reference; the caller calls notifyDataSetChanged, and the selection
            // is kept.
            this.data = data;
        }

        /**
         * Marks every position unchecked, empties the bean set and hides the bottom bar. It reads
         * data, so data must be set first.
         */
        public void initCheckBox() {
            selectedIndex.clear();
            for (int i = 0; i < data.size(); i++) {
                selectedIndex.put(i, false);
            }
            manuscriptsSelected.clear();
            linear_bottom.setVisibility(View.GONE);
        }

        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            String type = (String) data.get(position).get("type");
            return !"separator".equals(type);
        }

        @Override
        public Object getItem(int position) {
            return this.data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Map<String, Object> item = data.get(position);
            String type = (String) item.get("type");
            if ("separator".equals(type)) {
                SeparatorViewHolder holder;
                // A recycled view is reused only when it was a separator; otherwise a new
                // separator view is inflated.
                if (convertView == null || !(convertView.getTag() instanceof SeparatorViewHolder)) {
                    convertView = layoutInflater.inflate(resource_separator, null);
                    holder = new SeparatorViewHolder();
                    holder.txt_separator = (TextView) convertView.findViewById(R.id.txt_separator);
                    convertView.setTag(holder);
                } else {
                    holder = (SeparatorViewHolder) convertView.getTag();
                }

                String content = (String) item.get("value");
                holder.txt_separator.setText(content);
            } else if ("entity".equals(type)) {
                // entity rows are always inflated anew
                convertView = layoutInflater.inflate(resource_manuscript, null);

                ManuscriptViewHolder holder = new ManuscriptViewHolder();
                holder.chk_select = (CheckBox) convertView.findViewById(R.id.chk_select);
                holder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
                holder.txt_area = (TextView) convertView.findViewById(R.id.txt_area);
                holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
                holder.txt_status = (TextView) convertView.findViewById(R.id.txt_status);
                holder.relative_info = (RelativeLayout) convertView.findViewById(R.id.relative_info);
                holder.relative_upload = (RelativeLayout) convertView.findViewById(R.id.relative_upload);
                holder.pb_upload = (ProgressBar) convertView.findViewById(R.id.pb_upload);
                holder.txt_upload_msg = (TextView) convertView.findViewById(R.id.txt_upload_msg);
                holder.relative_bottom = (RelativeLayout) convertView.findViewById(R.id.relative_bottom);
                holder.linear_upload = (LinearLayout) convertView.findViewById(R.id.linear_upload);
                holder.btn_menu_upload = (Button) convertView.findViewById(R.id.btn_menu_upload);
                holder.btn_menu_upload_cancel = (Button) convertView.findViewById(R.id.btn_menu_upload_cancel);
                holder.btn_menu_edit = (Button) convertView.findViewById(R.id.btn_menu_edit);
                holder.btn_menu_view = (Button) convertView.findViewById(R.id.btn_menu_view);
                holder.btn_menu_delete = (Button) convertView.findViewById(R.id.btn_menu_delete);
                convertView.setTag(holder);

                ManuscriptBean manuscript = (ManuscriptBean) data.get(position).get("value");
                // The holder keeps the local id so broadcasts can find this row.
                holder.id = manuscript.getId();
                holder.txt_title.setText(manuscript.getTitle());
                // City and district joined by a space, with null parts taken as empty. Example:
                // both null give a single space, which trims to empty and hides the area text.
                String area = (manuscript.getCity() == null ? "" : manuscript.getCity())
                        + " " + (manuscript.getDistrict() == null ? "" : manuscript.getDistrict());
                if (area == null || area.trim().length() <= 0) {
                    holder.txt_area.setVisibility(View.GONE);
                } else {
                    holder.txt_area.setText(area);
                    holder.txt_area.setVisibility(View.VISIBLE);
                }
                holder.txt_time.setText(DateTime.getDateFormated("MM-dd HH:mm", manuscript.getTime()));
                // selectedIndex may lack this position, for example for rows appended by load
                // more, and a missing entry counts as unchecked. The checkbox is set before its
                // listener is attached, so restoring it fires nothing.
                try {
                    holder.chk_select.setChecked(
                            selectedIndex.get(position) == null ?
                                    false : selectedIndex.get(position)
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }

                holder.chk_select.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                Globle.log(TAG, String.format("position:%s, buttonView:%s, isChecked:%s", position, buttonView, isChecked));

                                // The captured position indexes both selectedIndex and
                                // manuscripts, which is the same list as data when the adapter was
                                // built by loadData.
                                selectedIndex.put(position, isChecked);

                                Object tmp;
                                tmp = manuscripts.get(position).get("value");
                                if (tmp instanceof ManuscriptBean) {
                                    if (isChecked) {
                                        manuscriptsSelected.add((ManuscriptBean) tmp);
                                    } else {
                                        manuscriptsSelected.remove(tmp);
                                    }
                                }

                                // The bottom bar shows while at least one manuscript is checked.
                                if (manuscriptsSelected.size() == 0) {
                                    linear_bottom.setVisibility(View.GONE);
                                } else {
                                    linear_bottom.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                // Each new row starts with its menu closed.
                holder.relative_bottom.setVisibility(View.GONE);

                int status = manuscript.getStatus();
                // Status text comes from the MANU_STATUS lookup; a task state below may replace
                // it.
                holder.txt_status.setText(Const.MANU_STATUS.get(status));

                UploadTask uploadTask = uploadTaskManger.getTask(manuscript.getId());
                // A task's state overrides the stored status text only while the manuscript itself
                // is a draft. Otherwise the text from MANU_STATUS stays and the progress area is
                // hidden.
                if (uploadTask != null && status == Const.MANU_STATUS_DRAFT/*待上传*/) {
                    switch (uploadTask.getStatus()) {
                        case UploadTask.STATUS_WAITING: {
                            holder.txt_status.setText("等待上传");
                            holder.relative_info.setVisibility(View.VISIBLE);
                            holder.relative_upload.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case UploadTask.STATUS_RUNNING: {
                            holder.txt_status.setText("正在上传");
                            holder.relative_info.setVisibility(View.INVISIBLE);
                            holder.relative_upload.setVisibility(View.VISIBLE);
                            holder.pb_upload.setVisibility(View.VISIBLE);
                            // Same percent rule as the broadcast handler, taken from the task's
                            // own counters.
                            int progress = uploadTask.amountSize <= 0 ? 0 : (int) (uploadTask.amountTransferred * 100 / uploadTask.amountSize);
                            holder.pb_upload.setProgress(progress);
                            holder.txt_upload_msg.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case UploadTask.STATUS_FAILED: {
                            holder.txt_status.setText("上传失败");
                            holder.relative_info.setVisibility(View.VISIBLE);
                            holder.relative_upload.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case UploadTask.STATUS_CANCELING: {
                            holder.txt_status.setText("已取消");
                            holder.relative_info.setVisibility(View.VISIBLE);
                            holder.relative_upload.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case UploadTask.STATUS_CANCELED: {
                            holder.txt_status.setText("已取消");
                            holder.relative_info.setVisibility(View.VISIBLE);
                            holder.relative_upload.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case UploadTask.STATUS_SUCCEED: {
                            holder.txt_status.setText("上传成功");
                            if (uploadTask.failedFilesCount == 0) {
                                holder.relative_info.setVisibility(View.VISIBLE);
                                holder.relative_upload.setVisibility(View.INVISIBLE);
                            } else {
                                holder.relative_info.setVisibility(View.INVISIBLE);
                                holder.relative_upload.setVisibility(View.VISIBLE);
                                holder.pb_upload.setVisibility(View.INVISIBLE);
                                holder.txt_upload_msg.setVisibility(View.VISIBLE);
                                holder.txt_upload_msg.setText("有 " + uploadTask.failedFilesCount + " 个素材未上传");
                            }
                            break;
                        }
                    }
                } else {
                    // Without a task, or for a manuscript that is not a draft, the plain info area
                    // shows.
                    holder.relative_info.setVisibility(View.VISIBLE);
                    holder.relative_upload.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }
    }

}
