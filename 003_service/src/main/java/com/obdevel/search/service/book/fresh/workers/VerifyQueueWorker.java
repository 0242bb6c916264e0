/*
 * Drains Global.verifyQueue in one pass, guarded by the Global.isVerifyProcessing flag so that a
 * call made while a pass runs returns at once. Each VerifyItem request first has its items removed
 * from the remote index through the index-manage server. Their fresh-index documents are then
 * built or deleted with the FreshIndexHelper. Requests are polled off the queue before handling,
 * so one that fails or has an unknown task or method is dropped, not retried.
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.fresh.index.FreshIndexHelper;
import com.obdevel.search.service.book.fresh.util.FreshUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class VerifyQueueWorker implements TaskInterface {
    
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
        // Every path returns null; a running pass or an empty queue makes the call do nothing.
        if (Global.isVerifyProcessing || Global.verifyQueue.isEmpty()) {
            return null;
        }
         
        Global.isVerifyProcessing = true;
        
        // Rebuilds the helper when startup could not create it; if that fails too, the flag is
        // cleared before returning so a later call can try again.
        if (Global.freshIndexHelper == null) {
            try {
                Global.freshIndexHelper = new FreshIndexHelper(Global.configFile);
            } catch (Exception e) {
                Me.writeException(Global.exceptionLogFile, e);
            }
        }
        if (Global.freshIndexHelper == null) {
            Global.isVerifyProcessing = false;
            return null;
        }
        
        // The remote server is looked up once per pass and reused for every request in the loop.
        ServiceInterface indexManageServer = RMIUtils.getRemoteServer(Global.indexManagerConfigFile, 3);
        if (indexManageServer == null) {
            System.out.println("indexManageServer is null, " + (new Date()));
            Global.isVerifyProcessing = false;
            return null;
        }
        
        Map<String, Object> tmpRequest = null;
        
        // The flag is cleared however the pass ends, so a failed pass does not stop later ones.
        try {
            while (!Global.verifyQueue.isEmpty()) {
                tmpRequest = Global.verifyQueue.poll();
                // A null poll result is skipped, and the loop tests isEmpty again.
                if (tmpRequest == null) continue;
            
                String task = StringUtils.strVal(tmpRequest.get("task"));
                String method = StringUtils.strVal(tmpRequest.get("method"));
            
                if ("VerifyItem".equalsIgnoreCase(task)) {
                    // delete non-fresh index
                    boolean isSuccess = FreshUtils.cleanRemoteIndexDocuments(indexManageServer, tmpRequest);
                
                    if (!isSuccess) {
                        System.out.println("cleanRemoteIndexDocuments isSuccess:false");
                        // Fresh documents are changed only after the remote clean succeeds; on
                        // failure this request is discarded.
                        continue;
                    }
                
                    // parse item info
                    List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>)tmpRequest.get("itemInfoList");
                    // add fresh index
                    if ("BuildIndex".equalsIgnoreCase(method)) {
                        FreshUtils.buildFreshIndexDoc(Global.freshIndexHelper, itemInfoList);
                    } else if ("CleanIndex".equalsIgnoreCase(method)) {
                        FreshUtils.cleanFreshIndexDoc(Global.freshIndexHelper, itemInfoList);
                    } else {
                        System.out.println("method error: "+method);
                    }
                }
            
                tmpRequest = null;
            }
        } finally {
            Global.isVerifyProcessing = false;
        }
        
        indexManageServer = null;
        
        return null;
    }

}
