/*
 * Adds localized labels, pricing screens and partner/referral screens to the profile area of the
 * parent activity, choosing what to show by the account type held in type. Each screen method
 * resets the layout with screen(...) and appends views to root. It then sends request calls whose
 * callbacks parse the JSON body and post text changes to status views through runOnUiThread.
 * translateKey picks labels from a fixed table by the language field, while other strings still go
 * through tr. me() is the hub whose buttons open the other screens, and each screen's back link
 * returns to it.
 */
package com.obvozo.app;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class V14ObvozoActivity extends V2ObvozoActivity {
    // Each row: key, then it, es, en, fr, de, pt; Italian is the default column.
    String translateKey(String key){String[][] table={
        {"partner","Locale Partner","Local Partner","Partner Venue","Lieu Partenaire","Partner-Club","Local Parceiro"},
        {"partner_desc","Gratis senza contratto. Con contratto esclusivo il locale guadagna solo sui nuovi utenti attribuiti.","Gratis sin contrato. Con contrato exclusivo, el local gana solo por nuevos usuarios atribuidos.","Free without a contract. With an exclusive contract, the venue earns only from newly attributed users.","Gratuit sans contrat. Avec un contrat exclusif, le lieu gagne uniquement sur les nouveaux utilisateurs attribués.","Ohne Vertrag kostenlos. Mit Exklusivvertrag verdient der Club nur an neu zugeordneten Nutzern.","Grátis sem contrato. Com contrato exclusivo, o local ganha apenas com novos utilizadores atribuídos."},
        {"claim_partner","Collega contratto Partner","Vincular contrato Partner","Link Partner contract","Lier le contrat Partenaire","Partnervertrag verknüpfen","Ligar contrato Parceiro"},
        {"partner_code","Codice Partner","Código Partner","Partner code","Code Partenaire","Partner-Code","Código Parceiro"},
        {"referral","Codice locale partner","Código de local partner","Venue partner code","Code lieu partenaire","Partner-Club-Code","Código de local parceiro"},
        {"referral_desc","Se sei un nuovo utente arrivato tramite un locale Partner, inserisci qui il suo codice. Gli utenti precedenti al contratto non generano commissioni.","Si eres un usuario nuevo llegado por un local Partner, introduce aquí su código. Los usuarios anteriores al contrato no generan comisiones.","If you are a new user referred by a Partner venue, enter its code here. Users who existed before the contract do not generate commissions.","Si vous êtes un nouvel utilisateur amené par un lieu Partenaire, saisissez son code ici. Les utilisateurs antérieurs au contrat ne génèrent pas de commission.","Wenn du als neuer Nutzer über einen Partner-Club gekommen bist, gib hier den Code ein. Nutzer vor Vertragsbeginn erzeugen keine Provision.","Se és um novo utilizador vindo de um local Parceiro, introduz aqui o código. Utilizadores anteriores ao contrato não geram comissão."},
        {"pro_tools","Strumenti Professionista","Herramientas Profesional","Professional tools","Outils Professionnel","Profi-Werkzeuge","Ferramentas Profissional"},
        {"photos3","3 foto incluse","3 fotos incluidas","3 photos included","3 photos incluses","3 Fotos inklusive","3 fotos incluídas"},
        {"photos45","Foto 4 e 5","Fotos 4 y 5","Photos 4 and 5","Photos 4 et 5","Fotos 4 und 5","Fotos 4 e 5"},
        {"video_gallery","Video Gallery","Galería de vídeo","Video Gallery","Galerie vidéo","Video-Galerie","Galeria de vídeo"},
        {"not_active","Non attivo","No activo","Not active","Non actif","Nicht aktiv","Não ativo"},
        {"active","Attivo","Activo","Active","Actif","Aktiv","Ativo"},
        {"payments_test","I pagamenti reali non sono ancora attivi in questa build di test.","Los pagos reales aún no están activos en esta versión de prueba.","Real payments are not active yet in this test build.","Les paiements réels ne sont pas encore actifs dans cette version de test.","Echte Zahlungen sind in diesem Test-Build noch nicht aktiv.","Os pagamentos reais ainda não estão ativos nesta versão de teste."},
        {"club_free","Locale / Club sempre gratuito","Local / Club siempre gratis","Venue / Club always free","Lieu / Club toujours gratuit","Club immer kostenlos","Local / Clube sempre grátis"},
        {"new_users","Nuovi utenti attribuiti","Nuevos usuarios atribuidos","New attributed users","Nouveaux utilisateurs attribués","Neu zugeordnete Nutzer","Novos utilizadores atribuídos"},
        {"commission","Commissione","Comisión","Commission","Commission","Provision","Comissão"},
        {"linked","Partner ufficiale collegato","Partner oficial vinculado","Official Partner linked","Partenaire officiel lié","Offizieller Partner verknüpft","Parceiro oficial ligado"},
        {"not_partner","Nessun contratto Partner collegato","Ningún contrato Partner vinculado","No Partner contract linked","Aucun contrat Partenaire lié","Kein Partnervertrag verknüpft","Nenhum contrato Parceiro ligado"},
        {"save","Salva","Guardar","Save","Enregistrer","Speichern","Guardar"}};
        // Column 0 of each row holds the key, so the default of 1 selects Italian, and any
        // language outside the five cases also falls back to it; for example, language "de" gives
        // index 5, so "save" returns "Speichern".
        int index=1;
        switch(language){case"en":index=3;break;case"es":index=2;break;case"fr":index=4;break;case"de":index=5;break;case"pt":index=6;break;default:break;}
        // Linear scan over the rows; the first row whose key matches wins.
        for(String[] row:table)if(row[0].equals(key))return row[index];
        // An unknown key is returned unchanged, so a missing row shows the raw key on screen
        // instead of throwing.
        return key;
    }

    /**
     * The membership status is read from /me/membership. "demo", "trial", "paid" and "free" each
     * get their own text, with trial also showing days_remaining, and any other value is treated
     * as an ended free period. On a non-200 code or a parse error the exception is swallowed and
     * the loading text stays. Parsing runs in the request callback, and only the view changes are
     * posted to the UI thread.
     */
    @Override void premiumScreen(){screen(false);TextView back=txt("‹ "+tr("Profilo"),16,GOLD);back.setOnClickListener(v->me());root.addView(back);root.addView(heading("Obvozo Premium"));TextView status=txt(tr("Caricamento…"),15,MUTED);root.addView(status);request("GET","/me/membership",null,true,(c,b)->{if(c==200)try{JSONObject j=new JSONObject(b);runOnUiThread(()->{String m=j.optString("status");if("demo".equals(m))status.setText("✓ Demo · accesso completo gratuito");else if("trial".equals(m))status.setText("🎁 Premium gratuito · "+j.optInt("days_remaining")+" giorni rimasti");else if("paid".equals(m))status.setText("✓ Premium attivo");else if("free".equals(m))status.setText("Profilo gratuito");else status.setText("Periodo gratuito terminato");status.setTextColor(GOLD);});}catch(Exception ignored){}});
        // Only an exact "Professionista" type gets the monthly professional plan and the link to
        // professionalTools. Business types get the free venue info and a partner button, and
        // every other type gets the consumer plans. The per-month figures are literal strings
        // worked out by hand, e.g. €49,99 / 6 ≈ €8,33 and €79,99 / 12 ≈ €6,67, so changing a price
        // means editing both strings.
        if("Professionista".equals(type)){root.addView(info("Professionista","Primi 3 mesi €0 · poi €14,99/mese. Abbonamento solo mensile."));root.addView(plan("Professionista mensile","€14,99","profilo + chat + recensioni pubbliche + 3 foto"));root.addView(plan(translateKey("photos45"),"+ €2,99/mese",translateKey("photos3")+" · sblocca foto 4 e 5"));root.addView(plan(translateKey("video_gallery"),"+ €7,99/mese","galleria video separata"));root.addView(btn("💼 "+translateKey("pro_tools"),false,v->professionalTools()));}
        else if(isBusinessType(type)){root.addView(info(translateKey("club_free"),"€0"));root.addView(info(translateKey("partner"),translateKey("partner_desc")));root.addView(btn("🤝 "+translateKey("partner"),true,v->partnerScreen()));}
        else{root.addView(info("Primi 3 mesi","€0 per ogni nuovo account."));root.addView(plan("1 mese","€9,99","dopo il periodo gratuito"));root.addView(plan("6 mesi","€49,99","€8,33/mese"));root.addView(plan("12 mesi","€79,99","€6,67/mese"));}
        // The test-build payments note is appended after every branch, so it always ends the
        // screen.
        root.addView(txt(translateKey("payments_test"),12,MUTED));
    }

    /**
     * Reads the extras object from /me/monetization. A missing extras object leaves both flags
     * false, so photo_pack and video_gallery both show "not_active". The status text is built by
     * passing "active" or "not_active" back through translateKey. The private gallery button opens
     * manageHiddenGallery, which for professionals appends its own monetization status.
     */
    void professionalTools(){screen(false);TextView back=txt("‹ "+tr("Profilo"),16,GOLD);back.setOnClickListener(v->me());root.addView(back);root.addView(heading(translateKey("pro_tools")));root.addView(info(translateKey("photos3"),"Incluse nell'abbonamento mensile"));TextView status=txt(tr("Caricamento…"),14,MUTED);root.addView(status);request("GET","/me/monetization",null,true,(c,b)->{if(c==200)try{JSONObject e=new JSONObject(b).optJSONObject("extras");runOnUiThread(()->{boolean photo=e!=null&&e.optBoolean("photo_pack"),video=e!=null&&e.optBoolean("video_gallery");status.setText(translateKey("photos45")+": "+translateKey(photo?"active":"not_active")+"\n"+translateKey("video_gallery")+": "+translateKey(video?"active":"not_active"));status.setTextColor(GOLD);});}catch(Exception ignored){}});root.addView(plan(translateKey("photos45"),"+ €2,99/mese","fino a 5 foto totali"));root.addView(plan(translateKey("video_gallery"),"+ €7,99/mese","video riservati alla gallery professionale"));root.addView(btn("🔒 "+tr("Gallery privata"),true,v->manageHiddenGallery()));root.addView(txt(translateKey("payments_test"),12,MUTED));}
    /**
     * super builds the base gallery screen first, and this override then appends below it, so it
     * relies on root still holding the parent's views. Only professionals trigger the extra
     * /me/monetization request, and only the photo_pack flag is shown here.
     */
    @Override void manageHiddenGallery(){super.manageHiddenGallery();if("Professionista".equals(type)){root.addView(section(translateKey("pro_tools")));root.addView(info(translateKey("photos3"),"Base Professionista"));TextView status=txt(tr("Caricamento…"),13,MUTED);root.addView(status);request("GET","/me/monetization",null,true,(c,b)->{if(c==200)try{JSONObject e=new JSONObject(b).optJSONObject("extras");runOnUiThread(()->status.setText(translateKey("photos45")+": "+translateKey(e!=null&&e.optBoolean("photo_pack")?"active":"not_active")+" · Video privati inclusi"));}catch(Exception ignored){}});}}
    @Override void me(){
        // An empty city is replaced by a translated "zone not set" label instead of leaving a
        // blank after the type.
        screen(true);root.addView(heading("Il tuo profilo"));root.addView(info(displayName,type+" · "+(city.isEmpty()?tr("zona non impostata"):city)));root.addView(btn("Modifica e sincronizza profilo",true,v->editOnlineProfile()));root.addView(btn("🔥 Obvozo Tonight",false,v->tonightSetup()));
        // The professional tools button is added only for the exact "Professionista" type,
        // matching the check in premiumScreen.
        root.addView(btn("🔒 "+tr("Gallery privata"),false,v->manageHiddenGallery()));if("Professionista".equals(type))root.addView(btn("💼 "+translateKey("pro_tools"),false,v->professionalTools()));
        // Business types get the partner contract button and all other types get the referral
        // button, never both. The remaining buttons follow in a fixed order, and the account line
        // falls back to "Online" when currentEmail is empty.
        if(isBusinessType(type))root.addView(btn("🤝 "+translateKey("partner"),false,v->partnerScreen()));else root.addView(btn("🎟 "+translateKey("referral"),false,v->referralScreen()));root.addView(btn("👫 "+tr("Collega il partner"),false,v->coupleLinkScreen()));root.addView(btn("🔔 "+tr("Notifiche"),false,v->notificationsScreen()));root.addView(btn("★ "+tr("Premium"),false,v->premiumScreen()));root.addView(btn("🌐 "+tr("Lingua"),false,v->languageScreen()));root.addView(btn("🛡 "+tr("Blocchi"),false,v->blocksScreen()));root.addView(info("Account online",currentEmail.isEmpty()?"Online":currentEmail));root.addView(btn(tr("Esci"),false,v->logoutOnline()));
    }
    /**
     * The claim button posts the trimmed code to /partner/claim. Any 2xx code shows the "linked"
     * toast and anything else a failure message, and partnerScreen() is then called again to
     * rebuild the view and reload the state. The GET /partner/me callback parses the body whatever
     * the status code, but it shows contract details only when the code is 200 and "partner" is
     * not null; otherwise it shows not_partner. A body that is not JSON is swallowed and the
     * loading text remains. commission_rate is printed as a double, e.g. a value of 10 shows as
     * "10.0%".
     */
    void partnerScreen(){screen(false);TextView back=txt("‹ "+tr("Profilo"),16,GOLD);back.setOnClickListener(v->me());root.addView(back);root.addView(heading(translateKey("partner")));root.addView(info(translateKey("club_free"),translateKey("partner_desc")));TextView status=txt(tr("Caricamento…"),14,MUTED);root.addView(status);LinearLayout linkPanel=new LinearLayout(this);linkPanel.setOrientation(LinearLayout.VERTICAL);EditText code=input(translateKey("partner_code"),"");linkPanel.addView(code);linkPanel.addView(btn(translateKey("claim_partner"),true,v->{JSONObject o=new JSONObject();try{o.put("code",code.getText().toString().trim());}catch(Exception ignored){}request("POST","/partner/claim",o,true,(c,b)->runOnUiThread(()->{Toast.makeText(this,c>=200&&c<300?translateKey("linked"):"Codice non valido o già utilizzato",Toast.LENGTH_LONG).show();partnerScreen();}));}));root.addView(linkPanel);request("GET","/partner/me",null,true,(c,b)->{try{JSONObject j=new JSONObject(b);runOnUiThread(()->{if(c==200&&!j.isNull("partner")){JSONObject p=j.optJSONObject("partner");status.setText("✓ "+translateKey("linked")+"\n"+translateKey("partner_code")+": "+p.optString("code")+"\n"+translateKey("commission")+": "+p.optDouble("commission_rate")+"%\n"+translateKey("new_users")+": "+j.optInt("new_users"));status.setTextColor(GOLD);}else status.setText(translateKey("not_partner"));});}catch(Exception ignored){}});}
    /**
     * The status shows the partner name and code when "attributed" is true, otherwise a dash, and
     * it is left at the loading text on a non-200 code. Saving posts the trimmed code to
     * /referral/claim. Any 2xx code shows "✓", and the screen then reloads itself so the new
     * attribution is fetched again. Any other code shows one combined message for an invalid,
     * pre-existing or already attributed case, because the response does not say which one
     * applies.
     */
    void referralScreen(){screen(false);TextView back=txt("‹ "+tr("Profilo"),16,GOLD);back.setOnClickListener(v->me());root.addView(back);root.addView(heading(translateKey("referral")));root.addView(txt(translateKey("referral_desc"),14,MUTED));TextView status=txt(tr("Caricamento…"),14,MUTED);root.addView(status);request("GET","/referral/me",null,true,(c,b)->{if(c==200)try{JSONObject j=new JSONObject(b);runOnUiThread(()->status.setText(j.optBoolean("attributed")?"✓ "+j.optString("partner_name")+" · "+j.optString("partner_code"):"—"));}catch(Exception ignored){}});EditText code=input(translateKey("partner_code"),"");root.addView(code);root.addView(btn(translateKey("save"),true,v->{JSONObject o=new JSONObject();try{o.put("code",code.getText().toString().trim());}catch(Exception ignored){}request("POST","/referral/claim",o,true,(c,b)->runOnUiThread(()->{Toast.makeText(this,c>=200&&c<300?"✓":"Codice non valido, utente preesistente o già attribuito",Toast.LENGTH_LONG).show();referralScreen();}));}));}
}
