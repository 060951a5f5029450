/*
 * Drives designations through the REST endpoints, the suggestion command and the admin list page,
 * acting as the admin and as an ordinary user. Each step is checked both by the status code and by
 * what DesignationService then finds. The first test follows one designation through creation,
 * suggestion, rename and deletion. The second covers the refusals: a name clashing with another
 * that differs only in case, a blank name, deleting a designation a user holds, and changes by a
 * user without the manage permission. Both tests start with adminReady and use unique names.
 */
package com.lantetia.upraise.people;

import static com.lantetia.upraise.people.PeopleTestSupport.REST;
import static com.lantetia.upraise.people.PeopleTestSupport.adminReady;
import static com.lantetia.upraise.people.PeopleTestSupport.person;
import static com.lantetia.upraise.people.PeopleTestSupport.renderView;
import static com.lantetia.upraise.people.PeopleTestSupport.users;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.component;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.webwork.admin.URDesignationAction;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.DesignationService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/** Designations: the list page, suggestions and the REST calls, and their rules. */
public class DesignationsTest {

    /**
     * The suggestion command capped at five results; callers append the query and optionally
     * suggestNew.
     */
    private static final String SUGGEST = "/secure/upraise/admin/URDesignationAction!SuggestDesignations.jspa?maxResults=5";

    @Test
    public void designationsAreSuggestedCreatedRenamedAndDeleted() throws Exception {
        adminReady();
        String name = unique("Architect ");
        Http.Answer created = Http.json("POST", REST + "/designations", "admin", "{\"name\":\"" + name + "\"}");
        assertEquals(created.body, 200, created.status);
        // The id in the create response is the handle every later call in this test uses.
        long id = created.json().get("id").getLongValue();
        assertTrue(Http.get(REST + "/designations", "admin").body.contains("\"name\":\"" + name + "\""));

        // Spaces in the name are sent as plus signs. The new designation comes back first with its
        // id and a userCount of 0, since nobody holds it yet.
        JsonNode suggested = Http.get(SUGGEST + "&query=" + name.replace(' ', '+'), "admin").json();
        assertEquals(id, suggested.get(0).get("id").getLongValue());
        assertEquals(0, suggested.get(0).get("userCount").getIntValue());
        String newOne = unique("Astronaut");
        // With suggestNew and a name that matches nothing, the first entry is offered with a text
        // id, made of the name, a space and the translated new-designation suffix, instead of a
        // numeric id.
        JsonNode offered = Http.get(SUGGEST + "&suggestNew=true&query=" + newOne, "admin").json();
        assertEquals(newOne + " " + TestHost.text("upraise.new.designation.suffix"),
                offered.get(0).get("id").getTextValue());

        String renamed = unique("Lead architect ");
        Http.Answer put = Http.json("PUT", REST + "/designations/" + id, "admin", "{\"name\":\"" + renamed + "\"}");
        assertEquals(put.body, 200, put.status);
        assertEquals(renamed, component(DesignationService.class).findById(id).getName());
        // After a delete that answers 200, the service no longer finds the id.
        assertEquals(200, Http.json("DELETE", REST + "/designations/" + id, "admin", null).status);
        assertNull(component(DesignationService.class).findById(id));

        // the gated list page, behind its check
        assertEquals(302, Http.get("/secure/upraise/admin/URDesignationAction!ListAll.jspa", "admin").status);
        // The page request answers with a 302 redirect, so the test checks the permission and
        // renders the action's list view directly; the rendered text carries the page set on the
        // action.
        assertTrue(CompanyDirectoryPermission.hasManageDesignationPermission(users().findByUsername(null, "admin")));
        URDesignationAction action = TestHost.host().create(URDesignationAction.class);
        action.setPage("configure_designations");
        assertTrue(renderView("URDesignationAction", "listview", action).contains("Page: configure_designations"));
    }

    @Test
    public void designationsAreNamedUniquelyKeptWhileUsedAndManagedByAdmins() throws Exception {
        adminReady();
        // Created through the service rather than REST and then given to a user, so the
        // designation counts as in use.
        Designation used = component(DesignationService.class).createDesignation(new Designation(null, unique("Surveyor ")));
        User holder = person("hal", "Hal Holder", "USER");
        holder.setDesignation(used);
        users().updateUser(holder);

        // The uppercased existing name still clashes, so names are compared without regard to
        // case; a single-space name is refused as blank.
        assertEquals(400, Http.json("POST", REST + "/designations", "admin", "{\"name\":\"" + used.getName().toUpperCase() + "\"}").status);
        assertEquals(400, Http.json("POST", REST + "/designations", "admin", "{\"name\":\" \"}").status);
        Http.Answer inUse = Http.json("DELETE", REST + "/designations/" + used.getId(), "admin", null);
        assertEquals(400, inUse.status);
        assertTrue(inUse.body, inUse.body.contains(TestHost.text("upraise.cannot.delete.designation.in.use")));
        // The refused delete leaves the designation stored under its original name.
        assertEquals(used.getName(), component(DesignationService.class).findById(used.getId()).getName());

        // users without the manage-designations permission neither change nor are offered new ones
        String name = unique("Forbidden ");
        // The holder is an ordinary user, so the create answers 400 and nothing is stored under
        // that name. Suggestions with suggestNew come back as an empty JSON array instead of
        // offering a new entry.
        assertEquals(400, Http.json("POST", REST + "/designations", holder.getUsername(), "{\"name\":\"" + name + "\"}").status);
        assertNull(component(DesignationService.class).findByName(name));
        assertEquals("[]", Http.get(SUGGEST + "&suggestNew=true&query=" + unique("Nothing"), holder.getUsername()).body);
    }
}
