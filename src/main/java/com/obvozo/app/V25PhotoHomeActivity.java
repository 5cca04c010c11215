/*
 * Extends the registration activity with a profile menu, profile-type change, account deletion,
 * avatar and cover overlays, gallery grids and a home list of new couples. Each screen adds its
 * views to root, then sends a request whose callback parses the JSON reply and posts view changes
 * through runOnUiThread. Every media deletion goes through confirmDelete, which takes a Runnable
 * so each caller can redraw its own screen after a 200 reply. The gallery screens pass themselves
 * as that Runnable, so a deletion reloads the list the user is looking at. The static block passes
 * add the Italian strings these screens show, each followed by five other languages.
 */
package com.obvozo.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class V25PhotoHomeActivity extends V24RegistrationActivity {
    @Override
    void addSettingsDrawer() {
        // The button is created with an empty listener because the real listener needs
        // drawerButton as the popup anchor, so it is set once the variable exists.
        Button drawerButton = btn("Menu profilo ▾", false, v -> {});
        root.addView(drawerButton);
        drawerButton.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(this, drawerButton);
            String[] labels = {"Cerca", "Preferenze per stasera", "Last Minute",
                               "Impostazioni profilo", "Notifiche", "Premium",
                               "Lingua", "Blocchi", "Esci"};
            // Each item's id and order equal its index in labels, so the switch below maps index
            // to action; inserting or reordering a label means renumbering every case after it.
            for (int i = 0; i < labels.length; i++)
                menu.getMenu().add(Menu.NONE, i, i, tr(labels[i]));
            menu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case 0: searchFilters(); break;
                    case 1: tonightSetup(); break;
                    case 2: openLastMinuteFromProfile(); break;
                    case 3: profileSettingsScreen(); break;
                    case 4: notificationsScreen(); break;
                    case 5: premiumScreen(); break;
                    case 6: languageScreen(); break;
                    case 7: blocksScreen(); break;
                    case 8: logoutOnline(); break;
                }
                return true;
            });
            menu.show();
        });
        // Business profiles get the partner entry instead of referral; "Professionista" gets the
        // referral entry and also a tools entry.
        if (isBusinessType(type)) root.addView(btn(translateKey("partner"), false, v -> partnerScreen()));
        else root.addView(btn(translateKey("referral"), false, v -> referralScreen()));
        if ("Professionista".equals(type)) root.addView(btn(translateKey("pro_tools"), false, v -> professionalTools()));
    }

    /**
     * Fetches the user's own last-minute entry and opens the editor with the "last_minute" object.
     * The status code is not checked, and optJSONObject yields null when the key is absent, so the
     * editor can receive null. Parse failures are dropped without feedback.
     */
    void openLastMinuteFromProfile() {
        request("GET", "/last-minute/me", null, true, (c, r) -> {
            try {
                JSONObject lm = new JSONObject(r).optJSONObject("last_minute");
                runOnUiThread(() -> lastMinuteEditor(lm));
            } catch (Exception ignored) {}
        });
    }

    @Override
    void renderProfileSettings(JSONObject details) {
        // The parent screen is drawn first, so these buttons are appended below it.
        super.renderProfileSettings(details);
        // Type change is offered only to personal profiles; business and "Professionista" types do
        // not see it.
        if (!isBusinessType(type) && !"Professionista".equals(type))
            root.addView(btn("Cambia tipo di profilo", false, v -> profileTypeEditor()));
        root.addView(btn("Elimina account", false, v -> deleteAccountScreen()));
    }

    /**
     * Builds a form for switching among personal profile types and sends the choice with PUT
     * /me/profile-type. Age and orientation fields are rebuilt whenever the spinner selection
     * changes.
     */
    void profileTypeEditor() {
        screen(false);
        root.addView(btn("‹ " + tr("Impostazioni profilo"), false, v -> profileSettingsScreen()));
        root.addView(heading("Cambia tipo di profilo"));
        android.widget.Spinner spType = new android.widget.Spinner(this);
        String[] types = {"Coppia", "Singolo", "Singola", "Gay", "Lesbica", "Trans", "Trav / Crossdresser"};
        spType.setAdapter(canonicalAdapter(types));
        // Preselects the current type when it is in the list. If it is not, the spinner keeps
        // index 0 ("Coppia").
        for (int i = 0; i < types.length; i++) if (types[i].equals(type)) spType.setSelection(i);
        root.addView(spType);
        LinearLayout details = v();
        root.addView(details);
        // Two slots hold the fields for a couple (index 0 for her, index 1 for him). Single types
        // use only index 0. The arrays are final so the listener and the Save handler share them.
        final EditText[] ages = new EditText[2]; final android.widget.Spinner[] orientations = new android.widget.Spinner[2];
        spType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){
            // Runs for every selection, including the first one the spinner reports after layout,
            // so the fields exist before Save is pressed. Old fields are removed and new empty
            // ones are created, so typed values are lost on each change.
            public void onItemSelected(android.widget.AdapterView<?> a, View v, int pos, long id){
                details.removeAllViews(); String selected = types[pos]; boolean couple = "Coppia".equals(selected);
                for (int i = 0; i < (couple ? 2 : 1); i++) {
                    ages[i] = input(couple ? (i == 0 ? "Età lei" : "Età lui") : "Età", ""); ages[i].setInputType(InputType.TYPE_CLASS_NUMBER); details.addView(ages[i]);
                    details.addView(txt(couple ? (i == 0 ? "Orientamento lei" : "Orientamento lui") : "Orientamento", 13, MUTED));
                    // A couple gets fixed female and male orientation lists. Other types get the
                    // list orientationOptionsForType returns for the selected type.
                    orientations[i] = orientationSpinner(couple ? (i == 0 ? V19NearbyTravelActivity.ORIENTATION_FEMALE : V19NearbyTravelActivity.ORIENTATION_MALE) : orientationOptionsForType(selected), "");
                    details.addView(orientations[i]);
                }
            }
            public void onNothingSelected(android.widget.AdapterView<?> a){}
        });
        root.addView(txt("Il cambio mantiene account, nickname e foto. Le presenze Maps e Stasera vengono disattivate e il collegamento al partner viene rimosso.", 13, MUTED));
        root.addView(btn("Salva", true, v -> {
            String next=String.valueOf(spType.getSelectedItem()); boolean couple="Coppia".equals(next);
            // If no selection has created the fields, ages[0] is null and the age toast is shown.
            // A couple fails if either age fails adultAge, so ages 30 and 17 are rejected.
            if (ages[0]==null || !adultAge(ageValue(ages[0])) || (couple && !adultAge(ageValue(ages[1])))) { Toast.makeText(this, tr("L'età deve essere almeno 18 anni"), Toast.LENGTH_LONG).show(); return; }
            // A couple sends separate female and male ages and orientations. Other types send a
            // single age and orientation. The body is built when Save is clicked, so it holds the
            // values shown at that moment.
            JSONObject body=new JSONObject(); try { body.put("profileType", next); if(couple){ body.put("ageFemale",ageValue(ages[0])); body.put("ageMale",ageValue(ages[1])); body.put("orientationFemale", String.valueOf(orientations[0].getSelectedItem())); body.put("orientationMale", String.valueOf(orientations[1].getSelectedItem())); } else { body.put("age", ageValue(ages[0])); body.put("orientation", String.valueOf(orientations[0].getSelectedItem())); } } catch(Exception ignored){}
            // The request is sent only from the dialog's positive button. On 200 the local type is
            // updated and saved before me() is called; any other status shows a toast and leaves
            // type as it was.
            new AlertDialog.Builder(this).setTitle(tr("Cambia tipo di profilo")).setMessage(tr(next)).setNegativeButton(tr("Annulla"), null).setPositiveButton(tr("Salva"), (d,w)->request("PUT","/me/profile-type",body,true,(c,r)->runOnUiThread(()->{ if(c==200){ type=next; saveState(); me(); } else Toast.makeText(this,tr("Salvataggio non riuscito"),Toast.LENGTH_LONG).show(); }))).show();
        }));
    }

    /**
     * Asks for the password, then a second confirmation, before sending DELETE /me/account with
     * the password and confirm=true.
     */
    void deleteAccountScreen() {
        screen(false);
        root.addView(btn("‹ " + tr("Impostazioni profilo"), false, v -> profileSettingsScreen()));
        root.addView(heading("Elimina account"));
        root.addView(txt("Il tuo account, il profilo e le foto verranno eliminati definitivamente. Inserisci la password per confermare.", 14, MUTED));
        EditText pw = input("Password", ""); pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); root.addView(pw);
        addPasswordEyes(root);
        root.addView(btn("Elimina definitivamente", false, v -> {
            // An empty password field does nothing, with no message and no dialog.
            if (pw.getText().length()==0) return;
            new AlertDialog.Builder(this).setTitle(tr("Elimina account")).setMessage(tr("Questa operazione è definitiva. Confermi?")).setNegativeButton(tr("Annulla"), null)
                .setPositiveButton(tr("Elimina"), (d,w)->{
                    JSONObject body=new JSONObject(); try { body.put("password", pw.getText().toString()); body.put("confirm", true); } catch(Exception ignored){}
                    // 200 leads to logoutOnline. 401 shows the wrong-password text; any other code
                    // shows the generic failure text.
                    request("DELETE","/me/account",body,true,(c,r)->runOnUiThread(()->{ if(c==200) logoutOnline(); else Toast.makeText(this,tr(c==401?"Password non corretta":"Eliminazione non riuscita. Riprova."),Toast.LENGTH_LONG).show(); }));
                }).show();
        }));
    }

    @Override
    void addCleanHeader(String userId, String name, String profileType, String loc, boolean editable) {
        // The child count is read before the parent adds its views, so root.getChildAt(tileIndex)
        // is the first view the parent added, expected to be the media tile.
        final int tileIndex=root.getChildCount(); super.addCleanHeader(userId,name,profileType,loc,editable);
        // Only the owner's editable header gets overlays. A non-FrameLayout tile gets no buttons.
        if (!editable) return;
        View tile=root.getChildAt(tileIndex); if(!(tile instanceof FrameLayout)) return;
        FrameLayout media=(FrameLayout)tile;
        // Both cover buttons sit at the top right, 36dp wide. Delete uses an 8dp end margin
        // (8–44dp from the edge) and replace uses 48dp (48–84dp), so replace sits left of delete
        // with a 4dp gap.
        ImageButton deleteCover=addPhotoOverlay(media,"cover",REQ_COVER,true,0,0,Gravity.TOP|Gravity.END,8);
        addPhotoOverlay(media,"cover",REQ_COVER,false,0,0,Gravity.TOP|Gravity.END,48);
        // Avatar buttons sit 210dp down. Replace spans 26–62dp from the left and delete spans
        // 66–102dp. REQ_AVATAR and REQ_COVER are passed through as the pick request codes for avatar and
        // cover.
        ImageButton deleteAvatar=addPhotoOverlay(media,"avatar",REQ_AVATAR,true,66,210,Gravity.TOP|Gravity.LEFT,0);
        addPhotoOverlay(media,"avatar",REQ_AVATAR,false,26,210,Gravity.TOP|Gravity.LEFT,0);
        // Both delete buttons start disabled. The profile-media reply enables each one only when a
        // "cover" or "avatar" object is present. A non-200 reply parses as an empty object, so
        // both stay disabled.
        deleteCover.setEnabled(false); deleteAvatar.setEnabled(false);
        request("GET","/profiles/"+currentUserId+"/profile-media",null,false,(c,r)->{ try{ JSONObject m=c==200?new JSONObject(r):new JSONObject(); runOnUiThread(()->{ deleteCover.setEnabled(m.optJSONObject("cover")!=null); deleteAvatar.setEnabled(m.optJSONObject("avatar")!=null); }); }catch(Exception ignored){} });
    }

    /**
     * Creates a 36dp square icon button on the media frame. Destructive buttons ask to delete
     * /me/profile-media/<type> and then call me(); the others start a pick with pickCode. The
     * button is returned so the caller can enable it later.
     */
    ImageButton addPhotoOverlay(FrameLayout media, String type, int pickCode, boolean destructive, int startDp, int topDp, int gravity, int endDp) {
        ImageButton button=new ImageButton(this); button.setImageDrawable(photoActionIcon(destructive)); button.setBackground(shape(PANEL,GOLD,18)); button.setPadding(dp(8),dp(8),dp(8),dp(8));
        button.setContentDescription(tr(destructive?"Elimina":"Sostituisci")+" "+tr("avatar".equals(type)?"Foto profilo":"Copertina"));
        button.setOnClickListener(v->{ if(destructive) confirmDelete("/me/profile-media/"+type,()->me()); else pickProfileMedia(type,pickCode); });
        // For "cover", topMargin is forced to 8dp and topDp is ignored. Avatar buttons use the
        // given topDp, for example 210dp.
        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(dp(36),dp(36)); p.gravity=gravity; p.leftMargin=dp(startDp); p.topMargin=dp(topDp); p.rightMargin=dp(endDp); if("cover".equals(type)) p.topMargin=dp(8);
        media.addView(button,p); return button;
    }

    /**
     * Draws a trash can or a pencil as gold rounded strokes in a 24×24 unit space, scaled to the
     * drawable bounds.
     */
    Drawable photoActionIcon(final boolean trash) {
        return new Drawable(){
            private final Paint linePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
            public void draw(Canvas canvas){
                // Mapping 24 units onto the bounds keeps the drawing proportional. For example,
                // bounds 48px wide give scale 2, so the line from 5 to 19 covers 10–38px.
                android.graphics.Rect bounds=getBounds(); canvas.save(); canvas.translate(bounds.left,bounds.top); canvas.scale(bounds.width()/24f,bounds.height()/24f);
                linePaint.setColor(GOLD); linePaint.setStyle(Paint.Style.STROKE); linePaint.setStrokeWidth(1.8f); linePaint.setStrokeCap(Paint.Cap.ROUND); linePaint.setStrokeJoin(Paint.Join.ROUND);
                if(trash){
                    // The first line is the bin's rim and the second its handle. The path below is
                    // the body, narrowing from 7–17 at the top to 8–16 at the bottom.
                    canvas.drawLine(5,6,19,6,linePaint); canvas.drawLine(9,3,15,3,linePaint);
                    Path bin=new Path(); bin.moveTo(7,6); bin.lineTo(8,21); bin.lineTo(16,21); bin.lineTo(17,6); canvas.drawPath(bin,linePaint);
                    canvas.drawLine(10,10,10.5f,17,linePaint); canvas.drawLine(14,10,13.5f,17,linePaint);
                } else {
                    // The closed path is the pencil body from the tip at (4,20) to the far end
                    // near (21,7). The extra line marks the band near the end.
                    Path pencil=new Path(); pencil.moveTo(4,20); pencil.lineTo(5,15); pencil.lineTo(17,3); pencil.lineTo(21,7); pencil.lineTo(9,19); pencil.close(); canvas.drawPath(pencil,linePaint); canvas.drawLine(14,6,18,10,linePaint);
                }
                canvas.restore();
            }
            // Alpha and color filter are forwarded to the one Paint, so both affect every stroke.
            // TRANSLUCENT is reported because only the strokes are drawn.
            public void setAlpha(int alpha){linePaint.setAlpha(alpha);}
            public void setColorFilter(ColorFilter colorFilter){linePaint.setColorFilter(colorFilter);}
            public int getOpacity(){return PixelFormat.TRANSLUCENT;}
        };
    }

    /**
     * Shared by the avatar, cover and gallery delete buttons. Nothing is sent until the user
     * confirms. On 200 it shows a short toast and runs refresh; on any other code it shows a
     * failure toast and does not refresh.
     */
    void confirmDelete(String path, Runnable refresh) {
        new AlertDialog.Builder(this).setTitle(tr("Elimina foto")).setMessage(tr("La foto verrà eliminata definitivamente. Confermi?")).setNegativeButton(tr("Annulla"),null)
            .setPositiveButton(tr("Elimina"),(d,w)->request("DELETE",path,null,true,(c,r)->runOnUiThread(()->{ if(c==200){ Toast.makeText(this,tr("Foto eliminata"),Toast.LENGTH_SHORT).show(); refresh.run(); } else Toast.makeText(this,tr("Eliminazione non riuscita. Riprova."),Toast.LENGTH_LONG).show(); }))).show();
    }

    /**
     * Creates a full-width tile of the given height in dp with the image center-cropped. When
     * decodeImage returns null, the tile stays an empty panel.
     */
    FrameLayout photoTile(JSONObject media, int height, boolean showDelete, Runnable refresh) {
        FrameLayout tile=new FrameLayout(this); tile.setBackground(shape(PANEL,GOLD,14)); tile.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(height)));
        ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); tile.addView(image,new FrameLayout.LayoutParams(-1,-1));
        Bitmap bitmap=decodeImage(media.optString("data","")); if(bitmap!=null) image.setImageBitmap(bitmap);
        // The delete button sits at the bottom right, 48×44dp with a 4dp margin, and deletes
        // /gallery/items/<id> through confirmDelete.
        if(showDelete){ Button delete=btn("🗑",false,v->confirmDelete("/gallery/items/"+media.optString("id"),refresh)); delete.setContentDescription(tr("Elimina foto")); FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(dp(48),dp(44)); p.gravity=Gravity.BOTTOM|Gravity.END; p.setMargins(dp(4),dp(4),dp(4),dp(4)); tile.addView(delete,p); }
        return tile;
    }

    FrameLayout videoTile(JSONObject media, int height, boolean showDelete, Runnable refresh) {
        FrameLayout tile=new FrameLayout(this); tile.setBackground(shape(PANEL,GOLD,14)); tile.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(height)));
        try{
            // The base64 video is written to the cache as private_<id>.mp4 (id "video" when
            // missing), and VideoView plays it from that file. The same id reuses and overwrites
            // the same file on each render.
            byte[] bytes=Base64.decode(media.optString("data",""),Base64.DEFAULT); File file=new File(getCacheDir(),"private_"+media.optString("id","video")+".mp4"); try(FileOutputStream out=new FileOutputStream(file)){out.write(bytes);} android.widget.VideoView video=new android.widget.VideoView(this); android.widget.MediaController controller=new android.widget.MediaController(this); controller.setAnchorView(video); video.setMediaController(controller); video.setVideoURI(android.net.Uri.fromFile(file)); tile.addView(video,new FrameLayout.LayoutParams(-1,-1));
        }catch(Exception ignored){ TextView fallback=txt("🎬 Video",18,GOLD); fallback.setGravity(Gravity.CENTER); tile.addView(fallback,new FrameLayout.LayoutParams(-1,-1)); }
        if(showDelete){ Button delete=btn("🗑",false,v->confirmDelete("/gallery/items/"+media.optString("id"),refresh)); delete.setContentDescription(tr("Elimina video")); FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(dp(48),dp(44)); p.gravity=Gravity.BOTTOM|Gravity.END; p.setMargins(dp(4),dp(4),dp(4),dp(4)); tile.addView(delete,p); }
        return tile;
    }

    @Override
    void addFourPublicPhotos(String userId, boolean editable) {
        root.addView(section("Galleria"));
        if(editable) root.addView(btn("Gestisci foto pubbliche",false,v->publicPhotoManager()));
        LinearLayout grid=v(); root.addView(grid);
        // Rows start at 0 and 2, and each covers indexes row and row+1, so indexes 0–3 are shown
        // and later items are ignored. A missing index gives an empty panel; when editable, it
        // shows "+" and opens pickPublicPhotos. Width 0 with weight 1 splits each row into equal
        // halves. The isAttachedToWindow check skips drawing if the grid is no longer on screen.
        request("GET","/gallery/"+userId+"/public",null,false,(c,r)->{ if(c!=200) return; try{ JSONArray items=new JSONArray(r); runOnUiThread(()->{ if(!grid.isAttachedToWindow()) return; for(int row=0; row<4; row+=2){ LinearLayout line=h(); grid.addView(line); for(int col=row; col<row+2; col++){ JSONObject item=items.optJSONObject(col); FrameLayout tile=item==null? new FrameLayout(this): photoTile(item,145,editable,()->me()); if(item==null){ tile.setBackground(shape(PANEL,GOLD,14)); if(editable){ TextView plus=txt("+",28,GOLD); plus.setGravity(Gravity.CENTER); tile.addView(plus,new FrameLayout.LayoutParams(-1,-1)); tile.setOnClickListener(v->pickPublicPhotos()); } } LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(145),1f); p.setMargins(dp(4),dp(4),dp(4),dp(4)); tile.setLayoutParams(p); line.addView(tile); } } }); }catch(Exception ignored){} });
    }

    /**
     * Lists the user's public items full size. The refresh passed on reopens this screen, so a
     * deletion reloads it.
     */
    void publicPhotoManager() {
        screen(false); root.addView(btn("‹ " + tr("Profilo"), false, v -> me())); root.addView(heading("Gestisci foto pubbliche")); root.addView(btn("📷 +", true, v -> pickPublicPhotos()));
        LinearLayout grid=v(); root.addView(grid); loadOwnedGallery(grid,false,()->publicPhotoManager());
    }

    @Override
    void manageHiddenGallery() {
        // The private section is appended after the parent's content, and its refresh reopens the
        // whole screen.
        super.manageHiddenGallery(); root.addView(section("Foto private"));
        LinearLayout grid=v(); root.addView(grid); loadOwnedGallery(grid,true,()->manageHiddenGallery());
    }

    /**
     * Fetches all of the current user's items and keeps those whose "private" flag equals
     * private_. An item without the flag counts as private. Images use 220dp tiles and videos
     * 240dp tiles.
     */
    void loadOwnedGallery(LinearLayout grid, boolean private_, Runnable refresh) {
        TextView status=txt("Caricamento…",13,MUTED); grid.addView(status);
        // On success, removeAllViews also removes the loading text. On a non-200 reply or a parse
        // error, the loading text is replaced with the connection message.
        request("GET","/gallery/"+currentUserId+"/items",null,true,(c,r)->{ if(c!=200){ runOnUiThread(()->status.setText(tr("Errore di connessione. Riprova."))); return; } try{ JSONArray items=new JSONArray(r); runOnUiThread(()->{ if(!grid.isAttachedToWindow()) return; grid.removeAllViews(); int visible=0; for(int i=0;i<items.length();i++){ JSONObject item=items.optJSONObject(i); if(item==null || item.optBoolean("private",true)!=private_) continue; visible++; if(item.optString("mime").startsWith("image/")) grid.addView(photoTile(item,220,true,refresh)); else if(item.optString("mime").startsWith("video/")) grid.addView(videoTile(item,240,true,refresh)); } if(visible==0) grid.addView(txt(private_?"Nessuna foto o video":"Nessuna foto",14,MUTED)); }); }catch(Exception ignored){ runOnUiThread(()->status.setText(tr("Errore di connessione. Riprova."))); } });
    }

    @Override
    void uploadPrivateImage(android.net.Uri uri) {
        // Compression and the request run on the net executor. A null result from compressToBase64
        // is thrown so the catch shows the same error toast. Any 2xx reply counts as success and
        // reopens the private gallery so the new item appears.
        net.execute(()->{ try{ String image=compressToBase64(uri); if(image==null) throw new Exception("image"); JSONObject body=new JSONObject(); body.put("mime","image/jpeg"); body.put("data",image); body.put("private",true); request("POST","/gallery/items",body,true,(c,r)->runOnUiThread(()->{ if(c<200||c>=300) Toast.makeText(this,tr("Errore di connessione. Riprova."),Toast.LENGTH_LONG).show(); else manageHiddenGallery(); })); }catch(Exception e){ runOnUiThread(()->Toast.makeText(this,tr("Errore di connessione. Riprova."),Toast.LENGTH_LONG).show()); } });
    }

    @Override
    void loadHomeProfiles(LinearLayout grid) {
        grid.removeAllViews(); TextView status=txt("Caricamento…",13,MUTED); grid.addView(status);
        // Without a home country no request is sent; the status line only asks the user to pick an
        // area.
        if(homeCountry.isEmpty()){ status.setText(tr("Seleziona la zona Home per vedere le nuove coppie")); return; }
        // Country, province and city are passed through enc into the query string. Rows that are
        // not objects are skipped. An empty reply shows the "no new couples" text in place of the
        // cards.
        request("GET","/discover/new-couples?country="+enc(homeCountry)+"&province="+enc(homeProvince)+"&city="+enc(homeCity),null,true,(c,r)->{ if(c!=200){ runOnUiThread(()->status.setText(tr("Errore di connessione. Riprova."))); return; } try{ JSONArray rows=new JSONArray(r); runOnUiThread(()->{ if(!grid.isAttachedToWindow()) return; grid.removeAllViews(); if(rows.length()==0){ grid.addView(txt("Nessuna nuova coppia in questa zona",13,MUTED)); return; } for(int i=0;i<rows.length();i++){ JSONObject row=rows.optJSONObject(i); if(row==null) continue; String couple=row.optString("user_id"); String nickname=row.optString("display_name"); LinearLayout tile=v(); tile.setGravity(Gravity.CENTER); tile.setPadding(dp(8),dp(8),dp(8),dp(8)); tile.setBackground(shape(PANEL,GOLD,14)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(148),dp(158)); p.setMargins(dp(4),dp(4),dp(8),dp(4)); tile.setLayoutParams(p); FrameLayout avatarFrame=new FrameLayout(this); avatarFrame.setLayoutParams(new LinearLayout.LayoutParams(dp(92),dp(92))); ImageView avatar=new ImageView(this); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.setBackground(shape(BURG,GOLD,50)); avatarFrame.addView(avatar,new FrameLayout.LayoutParams(-1,-1)); TextView initial=txt(nickname.isEmpty()?"?":nickname.substring(0,1).toUpperCase(),28,GOLD); initial.setGravity(Gravity.CENTER); avatarFrame.addView(initial,new FrameLayout.LayoutParams(-1,-1)); tile.addView(avatarFrame); loadMapAvatar(couple,avatar,initial); TextView name=txt(nickname,14,CREAM); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); name.setGravity(Gravity.CENTER); tile.addView(name); TextView city=txt(row.optString("city"),11,MUTED); city.setSingleLine(true); city.setGravity(Gravity.CENTER); tile.addView(city); tile.setOnClickListener(v->openRemoteProfile(couple)); grid.addView(tile); } }); }catch(Exception ignored){ runOnUiThread(()->status.setText(tr("Errore di connessione. Riprova."))); } });
    }

    static {
        // Each call passes an Italian string followed by its Spanish, English, French, German and
        // Portuguese wording, in that order, for the texts used in this screen set.
        add("Menu profilo ▾","Menú de perfil ▾","Profile menu ▾","Menu du profil ▾","Profilmenü ▾","Menu do perfil ▾");
        add("Cambia tipo di profilo","Cambiar tipo de perfil","Change profile type","Changer le type de profil","Profiltyp ändern","Alterar tipo de perfil");
        add("Elimina account","Eliminar cuenta","Delete account","Supprimer le compte","Konto löschen","Eliminar conta");
        add("Elimina definitivamente","Eliminar definitivamente","Delete permanently","Supprimer définitivement","Endgültig löschen","Eliminar definitivamente");
        add("Password non corretta","Contraseña incorrecta","Incorrect password","Mot de passe incorrect","Falsches Passwort","Palavra-passe incorreta");
        add("Questa operazione è definitiva. Confermi?","Esta acción es definitiva. ¿Confirmas?","This action is permanent. Confirm?","Cette action est définitive. Confirmer ?","Diese Aktion ist endgültig. Bestätigen?","Esta ação é definitiva. Confirmas?");
        add("Il tuo account, il profilo e le foto verranno eliminati definitivamente. Inserisci la password per confermare.","Tu cuenta, perfil y fotos se eliminarán definitivamente. Introduce tu contraseña para confirmar.","Your account, profile and photos will be permanently deleted. Enter your password to confirm.","Votre compte, profil et photos seront supprimés définitivement. Saisissez votre mot de passe pour confirmer.","Dein Konto, Profil und Fotos werden endgültig gelöscht. Gib dein Passwort zur Bestätigung ein.","A tua conta, perfil e fotos serão eliminados definitivamente. Introduz a palavra-passe para confirmar.");
        add("Il cambio mantiene account, nickname e foto. Le presenze Maps e Stasera vengono disattivate e il collegamento al partner viene rimosso.","El cambio conserva la cuenta, el alias y las fotos. Maps y Esta noche se desactivan y se elimina el vínculo con la pareja.","The change keeps your account, nickname and photos. Maps and Tonight are switched off and the partner link is removed.","Le changement conserve le compte, le pseudo et les photos. Maps et Ce soir sont désactivés et le lien du partenaire est supprimé.","Konto, Nickname und Fotos bleiben erhalten. Maps und Heute Abend werden deaktiviert und die Partnerverknüpfung entfernt.","A alteração mantém conta, nome e fotos. Maps e Esta noite são desativados e a ligação ao parceiro é removida.");
        add("Nuove coppie nella zona","Nuevas parejas en la zona","New couples in your area","Nouveaux couples dans la zone","Neue Paare in deiner Region","Novos casais na zona");
        add("Foto profilo","Foto de perfil","Profile photo","Photo de profil","Profilfoto","Foto de perfil");
        add("Copertina","Portada","Cover photo","Photo de couverture","Titelbild","Capa");
        add("Sostituisci","Sustituir","Replace","Remplacer","Ersetzen","Substituir");
        add("Elimina","Eliminar","Delete","Supprimer","Löschen","Eliminar");
        add("Elimina foto","Eliminar foto","Delete photo","Supprimer la photo","Foto löschen","Eliminar foto");
        add("La foto verrà eliminata definitivamente. Confermi?","La foto se eliminará definitivamente. ¿Confirmas?","This photo will be permanently deleted. Confirm?","Cette photo sera supprimée définitivement. Confirmer ?","Dieses Foto wird dauerhaft gelöscht. Bestätigen?","A foto será eliminada definitivamente. Confirmas?");
        add("Foto eliminata","Foto eliminada","Photo deleted","Photo supprimée","Foto gelöscht","Foto eliminada");
        add("Eliminazione non riuscita. Riprova.","No se pudo eliminar. Inténtalo de nuevo.","Could not delete. Try again.","Suppression impossible. Réessayez.","Löschen fehlgeschlagen. Erneut versuchen.","Não foi possível eliminar. Tenta novamente.");
        add("Gestisci foto pubbliche","Gestionar fotos públicas","Manage public photos","Gérer les photos publiques","Öffentliche Fotos verwalten","Gerir fotos públicas");
        add("Foto private","Fotos privadas","Private photos","Photos privées","Private Fotos","Fotos privadas");
        add("Nessuna foto","No hay fotos","No photos","Aucune photo","Keine Fotos","Sem fotos");
        add("Nessuna nuova coppia in questa zona","No hay nuevas parejas en esta zona","No new couples in this area","Aucun nouveau couple dans cette zone","Keine neuen Paare in dieser Region","Sem novos casais nesta zona");
        add("Seleziona la zona Home per vedere le nuove coppie","Selecciona la zona de inicio para ver nuevas parejas","Select your Home area to see new couples","Sélectionnez la zone d’accueil pour voir les nouveaux couples","Wähle deine Home-Region für neue Paare","Seleciona a zona inicial para ver novos casais");
    }
}
