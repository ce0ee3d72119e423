package org.solnerel.component.business.service.archetype;

import java.util.List;
import java.util.stream.Collectors;

import org.solnerel.component.model.act.Act;
import org.solnerel.component.model.object.IMObject;
import org.solnerel.component.model.user.User;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.SerializationUtils;

/**
 * Creates, saves and retrieves archetype objects, stored serialized in the {@code objects} table.
 * <p/>
 * When a user is authenticated on the current thread, create and save need a matching authority
 * of that user.
 */
public class ArchetypeService {

    /** The JDBC template. */
    private final JdbcTemplate template;

    /** Constructs an {@link ArchetypeService}. */
    public ArchetypeService(JdbcTemplate template) {
        this.template = template;
    }

    /**
     * Creates an object.
     *
     * @param archetype the archetype
     * @param type      the object type
     * @return a new, unsaved object
     * @throws AccessDeniedException if the authenticated user may not create the archetype
     */
    public <T extends IMObject> T create(String archetype, Class<T> type) {
        checkAuthority("create", archetype);
        T object = BeanUtils.instantiateClass(type);
        object.setArchetype(archetype);
        return object;
    }

    /**
     * Saves an object. A new act records the authenticated user as the user that created it.
     *
     * @param object the object to save
     * @throws AccessDeniedException if the authenticated user may not save the archetype
     */
    public void save(IMObject object) {
        User user = checkAuthority("save", object.getArchetype());
        if (object.getId() == -1) {
            object.setId(template.queryForObject("SELECT NEXT VALUE FOR object_id_seq", Long.class));
            if (user != null && object instanceof Act) {
                ((Act) object).setCreatedBy(user.getObjectReference());
            }
        }
        template.update("MERGE INTO objects (id, archetype, name, object) KEY (id) VALUES (?, ?, ?, ?)",
                        object.getId(), object.getArchetype(), object.getName(),
                        SerializationUtils.serialize(object));
    }

    /**
     * Returns an object.
     *
     * @param archetype the archetype
     * @param id        the object identifier
     * @param type      the object type
     * @return the object, or {@code null} if none is found
     */
    public <T extends IMObject> T get(String archetype, long id, Class<T> type) {
        List<T> objects = query("SELECT object FROM objects WHERE archetype = ? AND id = ?", type, archetype, id);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * Returns the active objects of an archetype.
     *
     * @param archetype the archetype
     * @param type      the object type
     * @return the active objects, in order of creation
     */
    public <T extends IMObject> List<T> getActive(String archetype, Class<T> type) {
        return query("SELECT object FROM objects WHERE archetype = ? ORDER BY id", type, archetype).stream()
                .filter(IMObject::isActive)
                .collect(Collectors.toList());
    }

    /** Queries objects. */
    private <T> List<T> query(String sql, Class<T> type, Object... args) {
        return template.query(sql, (set, row) -> type.cast(SerializationUtils.deserialize(set.getBytes(1))), args);
    }

    /** Returns the user authenticated on the current thread. */
    public User getUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object user = authentication != null ? authentication.getPrincipal() : null;
        return user instanceof User ? (User) user : null;
    }

    /** Verifies that the authenticated user, if any, may invoke a method on an archetype. */
    private User checkAuthority(String method, String archetype) {
        User user = getUser();
        if (user != null && user.getAuthorities().stream().noneMatch(authority -> authority.grants(method, archetype))) {
            throw new AccessDeniedException(user.getUsername() + " may not " + method + " " + archetype);
        }
        return user;
    }
}
