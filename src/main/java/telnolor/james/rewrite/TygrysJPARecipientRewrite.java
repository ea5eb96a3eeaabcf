/*
 * Maps one recipient-rewrite row (user, domain, target address and a database-generated ID) to the
 * TYGRYS_RECIPIENT_REWRITE table, and implements OpenJPA's PersistenceCapable by hand so OpenJPA
 * can manage it. Public getters go through static pc accessors that tell an attached StateManager
 * about each read; with no StateManager they read the field directly. Every persistent field is
 * addressed by its position in pcFieldNames (domain 0, id 1, targetAddress 2, user 3), offset by
 * pcInheritedFieldCount, which is 0 here. Loading the class registers this metadata and a
 * prototype instance with PCRegistry, and OpenJPA then creates managed copies through
 * pcNewInstance.
 */
package telnolor.james.rewrite;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.james.core.Domain;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity(name = "TygrysJPARecipientRewrite")
@Table(name = TygrysJPARecipientRewrite.TYGRYS_RECIPIENT_REWRITE)
public class TygrysJPARecipientRewrite implements PersistenceCapable {

	public static final String TYGRYS_RECIPIENT_REWRITE = "TYGRYS_RECIPIENT_REWRITE";
	/**
	 * PK
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID", nullable = false)
	private Long id;
	/**
	 * The empty-string defaults keep the non-null columns filled on a fresh instance;
	 * pcClearFields replaces them with null when OpenJPA asks for cleared fields.
	 */
	@Column(name = "USER_NAME", nullable = false, length = 100)
	private String user = "";
	@Column(name = "DOMAIN_NAME", nullable = false, length = 100)
	private String domain = "";
	@Column(name = "TARGET_ADDRESS", nullable = false, length = 250)
	private String targetAddress = "";

	/**
	 * Used by JPA, by the static PCRegistry registration and by both pcNewInstance methods.
	 */
	protected TygrysJPARecipientRewrite() {
	}

	/**
	 * The ID stays null here and is assigned by the database through the IDENTITY strategy; a null
	 * domain throws NullPointerException at asString.
	 */
	public TygrysJPARecipientRewrite(final String user, final Domain domain,
			final String address) {
		this.user = user;
		this.domain = domain.asString();
		this.targetAddress = address;
	}

	/**
	 * Reading through pcGetid lets an attached StateManager react to the access, for example by
	 * loading the field, before its value is returned.
	 */
	public Long getId() {
		return pcGetid(this);
	}

	/**
	 * Going through pcSetid hands the old and new values to an attached StateManager instead of
	 * writing the field behind its back.
	 */
	public void setId(Long id) {
		pcSetid(this, id);
	}

	public String getUser() {
		return pcGetuser(this);
	}

	public String getDomain() {
		return pcGetdomain(this);
	}

	public String getTargetAddress() {
		return pcGettargetAddress(this);
	}

	// ==========================================================================
	// OpenJPA enhancer info for helping JPA to setup and enhance this class
	// ==========================================================================
	private static int pcInheritedFieldCount = 0;

	/**
	 * The order of these names fixes each field's index, which must match the switch cases in
	 * pcReplaceField, pcProvideField and pcCopyField and the constants in the static accessors;
	 * reordering one without the others maps values to the wrong fields.
	 */
	private static String[] pcFieldNames =
			new String[]{"domain", "id", "targetAddress", "user",};
	/**
	 * Parallel to pcFieldNames, index for index: id is the only non-String field.
	 */
	private static Class[] pcFieldTypes =
			new Class[]{String.class, Long.class, String.class, String.class,};
	private static byte[] pcFieldFlags =
			new byte[]{26, 26, 26, 26,};
	/**
	 * Null means there is no persistent superclass, which is why pcInheritedFieldCount is 0 and
	 * every index is local.
	 */
	private static Class pcPCSuperclass = null;

	static {
		// Runs once at class load; the prototype instance is built with the protected constructor,
		// so its fields hold the empty-string defaults.
		PCRegistry.register(TygrysJPARecipientRewrite.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "TygrysJPARecipientRewrite", new TygrysJPARecipientRewrite());
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 106714633;
	}

	// ==========================================================================
	// Implementation of PersistanceCapable interface method
	// ==========================================================================
	protected void pcClearFields() {
		// All four fields, including the key, go to null; pcNewInstance calls this only when its
		// flag is true.
		this.domain = null;
		this.id = null;
		this.targetAddress = null;
		this.user = null;

	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager statemanager,
			Object obj, boolean flag) {
		// Order matters: the instance is created, optionally cleared, then attached, and only then
		// is its id set from the object ID, which must be a LongId or the cast in
		// pcCopyKeyFieldsFromObjectId fails.
		TygrysJPARecipientRewrite result = new TygrysJPARecipientRewrite();
		if (flag) {
			result.pcClearFields();
		}
		result.pcStateManager = statemanager;
		result.pcCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager statemanager,
			boolean flag) {
		TygrysJPARecipientRewrite result = new TygrysJPARecipientRewrite();
		if (flag) {
			result.pcClearFields();
		}
		result.pcStateManager = statemanager;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		// Must equal the length of pcFieldNames (four).
		return 4;
	}

	/**
	 * Null means the instance is not managed; every pc method checks for that before delegating,
	 * and transient keeps it out of serialized state.
	 */
	protected transient StateManager pcStateManager;

	@Override
	public void pcReplaceField(int idx) {
		// Converts the absolute index OpenJPA passes into a local one; for example 2 becomes 2 and
		// selects targetAddress, while a negative result would belong to a superclass, which this
		// class does not have.
		idx -= pcInheritedFieldCount;
		if (idx < 0) {
			throw new IllegalArgumentException();
		}
		switch (idx) {
			// Pulls the new value from the StateManager and stores it; the absolute index is
			// rebuilt so the StateManager sees the same number it sent.
			case 0 -> domain =
					(String) this.pcStateManager.replaceStringField(this, idx + pcInheritedFieldCount);
			// id is a Long, so the object-field variant is used instead of the String one.
			case 1 -> id = (Long) this.pcStateManager.replaceObjectField(this, idx + pcInheritedFieldCount);
			case 2 -> targetAddress =
					(String) this.pcStateManager.replaceStringField(this, idx + pcInheritedFieldCount);
			case 3 -> user =
					(String) this.pcStateManager.replaceStringField(this, idx + pcInheritedFieldCount);
			default -> throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcReplaceFields(int[] fieldIndices) {
		// Indices are handled in the given order; an invalid one throws after the earlier ones
		// have already been replaced.
		for (int i = 0; i < fieldIndices.length; i++) {
			pcReplaceField(fieldIndices[i]);
		}
	}

	@Override
	public void pcProvideField(int idx) {
		// The reverse of pcReplaceField: the current field value is pushed to the StateManager
		// instead of being pulled from it.
		idx -= pcInheritedFieldCount;
		if (idx < 0) {
			throw new IllegalArgumentException();
		}
		switch (idx) {
			case 0 -> this.pcStateManager.providedStringField(this, idx + pcInheritedFieldCount, domain);
			case 1 -> this.pcStateManager.providedObjectField(this, idx + pcInheritedFieldCount, id);
			case 2 -> this.pcStateManager.providedStringField(this, idx + pcInheritedFieldCount, targetAddress);
			case 3 -> this.pcStateManager.providedStringField(this, idx + pcInheritedFieldCount, user);
			default -> throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcProvideField(fieldIndices[i]);
		}
	}

	/**
	 * Copies the raw field from the other instance without notifying any StateManager.
	 */
	protected void pcCopyField(TygrysJPARecipientRewrite robj, int idx) {
		idx -= pcInheritedFieldCount;
		if (idx < 0) {
			throw new IllegalArgumentException();
		}
		switch (idx) {
			case 0:
				domain = robj.domain;
				return;
			case 1:
				id = robj.id;
				return;
			case 2:
				targetAddress = robj.targetAddress;
				return;
			case 3:
				user = robj.user;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcCopyFields(Object source, int[] fieldIndices) {
		TygrysJPARecipientRewrite robj = (TygrysJPARecipientRewrite) source;
		// Both instances must share one StateManager and it must be non-null; two unmanaged
		// instances pass the first check and fail the second with IllegalStateException.
		if (robj.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; i++) {
			pcCopyField(robj, fieldIndices[i]);
		}
	}

	@Override
	public Object pcGetGenericContext() {
		return (pcStateManager == null) ? null : pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
	}

	@Override
	public boolean pcIsDeleted() {
		return (pcStateManager == null) ? false : pcStateManager.isDeleted();
	}

	@Override
	public boolean pcIsDirty() {
		if (pcStateManager == null) {
			return false;
		}
		// RedefinitionHelper checks the instance first, so the dirty flag read next reflects that
		// check.
		RedefinitionHelper.dirtyCheck(pcStateManager);
		return pcStateManager.isDirty();
	}

	@Override
	public boolean pcIsNew() {
		return (pcStateManager == null) ? false : pcStateManager.isNew();
	}

	@Override
	public boolean pcIsPersistent() {
		return (pcStateManager == null) ? false : pcStateManager.isPersistent();
	}

	@Override
	public boolean pcIsTransactional() {
		return (pcStateManager == null) ? false : pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		return (pcStateManager == null) ? false : pcStateManager.serializing();
	}

	/**
	 * A no-op on unmanaged instances, so callers need not check for a StateManager.
	 */
	public void pcDirty(final String fieldName) {
		if (pcStateManager == null) {
			return;
		}
		pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	@Override
	public Object pcGetVersion() {
		return (pcStateManager == null) ? null : pcStateManager.getVersion();
	}

	@Override
	public void pcReplaceStateManager(StateManager statemanager)
			throws SecurityException {
		// An existing StateManager chooses what replaces it, and its return value becomes the new
		// one; only an unmanaged instance takes the argument directly.
		if (this.pcStateManager != null) {
			this.pcStateManager =
					this.pcStateManager.replaceStateManager(statemanager);
		} else {
			this.pcStateManager = statemanager;
		}
	}

	@Override
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldsupplier,
			Object obj) {
		throw new InternalException();
	}

	@Override
	public void pcCopyKeyFieldsToObjectId(Object obj) {
		throw new InternalException();
	}

	@Override
	public void pcCopyKeyFieldsFromObjectId(
			FieldConsumer fieldconsumer, Object oid) {
		// The LongId's value goes to field index 1, which is id; a different ID type fails at the
		// cast.
		fieldconsumer.
				storeObjectField(1 + pcInheritedFieldCount, new Long(((LongId) oid).getId()));
	}

	public void pcCopyKeyFieldsFromObjectId(Object obj) {
		final LongId id = (LongId) obj;
		// Writes the key field directly, without any StateManager notification.
		this.id = new Long(id.getId());
	}

	@Override
	public Object pcNewObjectIdInstance(Object obj) {
		// The argument must be a String; any other type fails at the cast.
		return new LongId(TygrysJPARecipientRewrite.class, (String) obj);
	}

	@Override
	public Object pcNewObjectIdInstance() {
		// Built from the current id field, which is null until the database has assigned one.
		return new LongId(TygrysJPARecipientRewrite.class, this.id);
	}

	// ==========================================================================
	// static methods for accessing fields from persistence capable class
	// ==========================================================================
	private final static String pcGetdomain(TygrysJPARecipientRewrite instance) {
		// Unmanaged instances skip the notification; managed ones report index 0 (domain) before
		// the field is read.
		if (instance.pcStateManager == null) {
			return instance.domain;
		}
		instance.pcStateManager.accessingField(0 + pcInheritedFieldCount);
		return instance.domain;
	}

	private final static void pcSetdomain(TygrysJPARecipientRewrite instance, String value) {
		if (instance.pcStateManager == null) {
			instance.domain = value;
			return;
		}
		instance.pcStateManager.settingStringField(instance, 0 +
				pcInheritedFieldCount, instance.domain, value, 0);
	}

	private final static Long pcGetid(TygrysJPARecipientRewrite instance) {
		if (instance.pcStateManager == null) {
			return instance.id;
		}
		instance.pcStateManager.accessingField(1 + pcInheritedFieldCount);
		return instance.id;
	}

	/**
	 * Hands the current id and the new value to the StateManager, which then decides whether and
	 * how the field is written.
	 */
	private final static void pcSetid(TygrysJPARecipientRewrite instance, Long value) {
		if (instance.pcStateManager == null) {
			instance.id = value;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, 1 +
						pcInheritedFieldCount, instance.id, value,
				0);
	}

	private final static String pcGettargetAddress(TygrysJPARecipientRewrite instance) {
		if (instance.pcStateManager == null) {
			return instance.targetAddress;
		}
		instance.pcStateManager.accessingField(2 + pcInheritedFieldCount);
		return instance.targetAddress;
	}

	private final static void pcSettargetAddress(TygrysJPARecipientRewrite instance, String value) {
		if (instance.pcStateManager == null) {
			instance.targetAddress = value;
			return;
		}
		instance.pcStateManager.settingStringField(instance, 2 +
				pcInheritedFieldCount, instance.targetAddress, value, 0);
	}

	private final static String pcGetuser(TygrysJPARecipientRewrite instance) {
		if (instance.pcStateManager == null) {
			return instance.user;
		}
		instance.pcStateManager.accessingField(3 + pcInheritedFieldCount);
		return instance.user;
	}

	private final static void pcSetuser(TygrysJPARecipientRewrite instance, String value) {
		if (instance.pcStateManager == null) {
			instance.user = value;
			return;
		}
		instance.pcStateManager.settingStringField(instance, 3 +
				pcInheritedFieldCount, instance.user, value, 0);
	}

	@Override
	public Boolean pcIsDetached() {
		// Checks run in order: a StateManager's answer wins; otherwise a stored detached state
		// other than DESERIALIZED means detached, and so does a non-null id. For example, an
		// instance built with the public constructor has no StateManager, no detached state and a
		// null id, so it falls through to the final check.
		if (pcStateManager != null) {
			if (pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		}
		if (id != null) {
			return Boolean.TRUE;
		}
		// pcisDetachedStateDefinitive returns false, so the undecided case yields null, meaning
		// unknown, rather than false.
		if (!pcisDetachedStateDefinitive()) {
			return null;
		}
		return Boolean.FALSE;
	}

	private boolean pcisDetachedStateDefinitive() {
		return false;
	}

	/**
	 * Holds whatever OpenJPA stores through pcSetDetachedState; transient, like the StateManager.
	 */
	private transient Object pcDetachedState;

	@Override
	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	@Override
	public void pcSetDetachedState(Object state) {
		pcDetachedState = state;
	}
}
