/*
 * Marks the response transient variable as a draft and saves it. It updates when the response
 * already has a positive id and creates it otherwise.
 */
package com.lantetia.upraise.workflow.function.form;

import com.lantetia.upraise.models.form.Response;
import com.lantetia.upraise.models.form.ResponseStatusEnum;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class SaveResponseDraft implements FunctionProvider {
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        Response response = (Response) transientVars.get("response");
        ResponseService responseService = StaticAccessor.getResponseService();
        // Without a response the function does nothing.
        if (response != null) {
            response.setStatus(ResponseStatusEnum.RESPONSE_DRAFT.getStatus());
            // For example, id 42 goes to updateResponse, while a null or 0 id goes to
            // createResponse. The saved result is kept only in the local variable.
            if (response.getId() != null && response.getId() > 0) {
                response = responseService.updateResponse(response);
            } else {
                response = responseService.createResponse(response);
            }
        }

    }
}
