/*
 * A launch gate that runs before the game. It refuses to run below Android 4.4. On Android 6.0 and
 * later it asks for the runtime permissions in the permissions map before starting
 * Cocos2dViewActivity and finishing itself. Denied permissions are requested under code 0. Each
 * answer comes back to onRequestPermissionsResult, which either closes the gate with the reason
 * for a permanently denied permission or calls checkAndStart again. Below 6.0 permissions are
 * granted at install, so the game starts at once.
 */
package com.cylalix.liverty.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreProcessActivity extends FragmentActivity {

    /**
     * The keys are the permissions checked and requested; each value is the reason shown when that
     * permission is refused for good.
     */
    protected static Map<String, String> permissions = new HashMap<String, String>();

    static
    {
        permissions.put(Manifest.permission.ACCESS_COARSE_LOCATION, "사용자의 대략적인 위치 정보를 위해 필요합니다.");
        permissions.put(Manifest.permission.ACCESS_FINE_LOCATION, "사용자의 정확한 위치 정보를 위해 필요합니다.");
        permissions.put(Manifest.permission.CAMERA, "바코드 및 QR코드 인식을 위해 필요합니다.");
        permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "게임 플레이 정보를 저장하기 위해 필요합니다.");
    }

    /**
     * Stops at the first permission not granted.
     */
    protected boolean checkAllPermissions()
    {
        for(String permission : permissions.keySet())
        {
            if(!checkPermission(permission))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Below Android 6.0 every permission counts as granted, since no runtime check exists there.
     */
    protected boolean checkPermission(String permission)
    {
        // android6 in over.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    protected String[] getDeniedPermissions()
    {
        List<String> retPermissions = new ArrayList<String>();

        for(String permission : permissions.keySet())
        {
            if(!checkPermission(permission))
            {
                retPermissions.add(permission);
            }
        }

        return retPermissions.toArray(new String[1]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // 라오아웃 컨테이너 생성
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(Color.BLACK);

        // root view 생성 및 root 뷰로 지정.
        setContentView(layout);

        // 하위 버전을 위한 kitkat 분기처리.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PreProcessActivity.this.moveTaskToBack(true);
                    PreProcessActivity.this.finish();
                    // Ends the whole process, not just this activity, because the app cannot run
                    // on this version.
                    android.os.Process.killProcess(android.os.Process.myPid() );
                }
            });
            alert.setMessage("안드로이드 4.4(Kitkat) 이상에서 동작합니다.\nOS를 업데이트 해주세요.");
            alert.show();
        } else {
            checkAndStart();
        }
    }

    /**
     * Returns true when the game was started.
     */
    private boolean checkAndStart() {
        // checking permission on 6.0(api 23) up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(this.checkAllPermissions())
            {

                Intent intent = new Intent(this, Cocos2dViewActivity.class);
                startActivity(intent);
                // Finishing the gate keeps Back from the game from returning here.
                this.finish();
                return true;
            }
            else
            {
                String[] arrayPermission = this.getDeniedPermissions();
                if(arrayPermission.length > 0)
                    this.requestPermissions(arrayPermission, 0);
                return false;
            }
        }else{
            // cocos 2d-x module run.

            Intent intent = new Intent(this, Cocos2dViewActivity.class);
            startActivity(intent);
            this.finish();
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Answers for any other request code are ignored.
        switch(requestCode)
        {
            case 0:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                    // A denial with "don't ask again" would be refused at once on every request, so
                    // the gate shows why the permission is needed and closes instead of asking
                    // without end.
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !this.shouldShowRequestPermissionRationale(permissions[i])) {
                            // The reason text is looked up by the permission name that was
                            // refused.
                            Toast.makeText(this, PreProcessActivity.permissions.get(permissions[i]), Toast.LENGTH_LONG).show();
                            this.finish();
                            return;
                        }
                    }
                    // Rechecks every permission after each answer. Any other denial requests the
                    // missing ones again, so the game starts only once all are granted.
                    this.checkAndStart();
                }
                break;
        }
    }
}
