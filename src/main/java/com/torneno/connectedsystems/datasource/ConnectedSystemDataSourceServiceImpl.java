/*
 * Exposes connected systems whose integration type is a DataSource plugin as relational data
 * sources. Object-service queries filtered by COMBINED_FILTER return name and uuid rows. Each uuid
 * is then resolved through ConnectedSystemService into ConnectedSystemData and paired with the
 * row's name. That pair becomes either a descriptor or, through the inherited makeDataSourceInfo
 * with the reencryptor and internal encryption service, a DataSourceInfo. Rows whose uuid does not
 * resolve are dropped from lists and give an empty Optional for single lookups.
 */
package com.torneno.connectedsystems.datasource;

import static com.torneno.type.util.TypedValues.tvBoolean;
import static com.torneno.type.util.TypedValues.tvString;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral;
import com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.TalsatraObjectSelection;
import com.torneno.object.TalsatraObjectSelectionResult;
import com.torneno.object.TalsatraObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;
import com.torneno.object.selector.SelectType;
import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceType;
import com.torneno.type.TalsatraTypeLong;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ConnectedSystemDataSourceServiceImpl extends AbstractConnectedSystemDataSourceService
		implements ConnectedSystemDataSourceService {
	/**
	 * Keeps only integration types that begin with the DataSource plugin prefix:
	 * "plugin.[DataSource].x" passes, "plugin.other" does not.
	 */
	private static final Criteria CSDS_FILTER =
			FilterOpLiteral.startsWith(ObjectPropertyName.INTEGRATION_TYPE.getParameterName(), tvString("plugin.[DataSource]."));
	private static final Criteria CURRENT_VERSION_FILTER = FilterOpLiteral.eq(
			ObjectPropertyName.IS_CURRENT_VERSION.getParameterName(), tvBoolean(TRUE));
	private static final Criteria NOT_SYSTEM_RULE_FILTER = FilterOpLiteral.eq(
			ObjectPropertyName.IS_SYSTEM_RULE.getParameterName(), tvBoolean(FALSE));
	/**
	 * All three conditions must hold: a data-source plugin type, the current version, and not a
	 * system rule. Both query methods below apply this same filter.
	 */
	private static final Criteria COMBINED_FILTER = LogicalOp.and(
			CSDS_FILTER, CURRENT_VERSION_FILTER, NOT_SYSTEM_RULE_FILTER);

	private final TalsatraObjectService talsatraObjectService;
	private final ConnectedSystemService connectedSystemService;
	private final ConnectedSystemDataMapper connectedSystemDataMapper;
	private final Reencryptor reencryptor;
	private final InternalEncryptionService internalEncryptionService;

	public ConnectedSystemDataSourceServiceImpl(TalsatraObjectService talsatraObjectService,
			ConnectedSystemService connectedSystemService,
			ConnectedSystemDataMapper connectedSystemDataMapper,
			Reencryptor reencryptor,
			InternalEncryptionService internalEncryptionService) {
		this.talsatraObjectService = talsatraObjectService;
		this.connectedSystemService = connectedSystemService;
		this.connectedSystemDataMapper = connectedSystemDataMapper;
		this.reencryptor = reencryptor;
		this.internalEncryptionService = internalEncryptionService;
	}

	@Override
	public List<DataSourceDescriptor> getDataSourceDescriptors() {
		return getConnectedSystemDataSources().stream()
				.map(namedCsds -> new DataSourceDescriptor(
						namedCsds.getConnectedSystemData().getUuid(),
						namedCsds.getName(),
						DataSourceType.CONNECTED_SYSTEM))
				.collect(Collectors.toList());
	}

	@Override
	public Optional<DataSourceInfo> getDataSourceInfo(String uuid) {
		Optional<NamedConnectedSystemData> optionalNamedConnectedSystemData = getNamedConnectedSystemData(uuid);
		return optionalNamedConnectedSystemData.map(namedConnectedSystemData ->
				makeDataSourceInfo(namedConnectedSystemData, reencryptor, internalEncryptionService));
	}

	/**
	 * Uses the same filtered lookup as getDataSourceInfo(String) but returns the loaded data
	 * itself, without building info or touching encryption.
	 */
	public Optional<ConnectedSystemData> getConnectedSystemData(String uuid) {
		return getNamedConnectedSystemData(uuid).map(NamedConnectedSystemData::getConnectedSystemData);
	}

	/**
	 * Builds info straight from an in-memory ConnectedSystem, with no query, so COMBINED_FILTER is
	 * not applied on this path. The mapper copies the system onto a fresh ConnectedSystemData, and
	 * the name comes from the ConnectedSystem itself.
	 */
	public DataSourceInfo getDataSourceInfo(ConnectedSystem connectedSystem) {
		ConnectedSystemData connectedSystemData = connectedSystemDataMapper.from(connectedSystem).ontoNew();
		return makeDataSourceInfo(
				new NamedConnectedSystemData(connectedSystem.getName(), connectedSystemData),
				reencryptor,
				internalEncryptionService);
	}

	/**
	 * Rows the service cannot load by uuid map to empty Optionals and are filtered out, so the
	 * returned list can be shorter than the query result.
	 */
	private List<NamedConnectedSystemData> getConnectedSystemDataSources() {
		Dictionary[] results = queryAosForDataSourceConnectedSystems();
		return Arrays.stream(results)
				.map(this::makeNamedConnectedSystemData)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList());
	}

	/**
	 * Only the first row is used; a null or empty result gives Optional.empty().
	 */
	private Optional<NamedConnectedSystemData> getNamedConnectedSystemData(String uuid) {
		Dictionary[] results = queryAosForDataSourceConnectedSystem(uuid);
		if (results != null && results.length > 0) {
			return makeNamedConnectedSystemData(results[0]);
		}
		return Optional.empty();
	}

	/**
	 * The name comes from the query row, not from the loaded ConnectedSystemData. The Optional is
	 * empty whenever getConnectedSystemByUuid finds nothing for the row's uuid.
	 */
	private Optional<NamedConnectedSystemData> makeNamedConnectedSystemData(Dictionary dictionary) {
		String uuid = dictionary.getValue("uuid").toString();
		String name = dictionary.getValue("name").toString();
		Optional<ConnectedSystemData> csDataOptional = connectedSystemService.getConnectedSystemByUuid(uuid);
		return csDataOptional.map(csData -> new NamedConnectedSystemData(name, csData));
	}

	/**
	 * Selects by uuid reference but is still restricted by COMBINED_FILTER. A connected system
	 * that exists but is not a current, non-system data-source plugin therefore returns no rows.
	 * The result page is cast to Dictionary[].
	 */
	private Dictionary[] queryAosForDataSourceConnectedSystem(String uuid) {
		Select selector = SelectId.buildUuidReference(TalsatraTypeLong.CONNECTED_SYSTEM, uuid);
		TalsatraObjectSelection talsatraObjectSelection = talsatraObjectService.select(COMBINED_FILTER, selector);
		TalsatraObjectSelectionResult talsatraObjectSelectionResult = talsatraObjectSelection.getAll(ObjectPropertyName.NAME);
		return (Dictionary[]) talsatraObjectSelectionResult.getResultPage().getResults();
	}

	/**
	 * Runs the same query as the uuid variant but selects every object of the connected-system
	 * type.
	 */
	private Dictionary[] queryAosForDataSourceConnectedSystems() {
		Select selector = new SelectType(Type.CONNECTED_SYSTEM);
		TalsatraObjectSelection talsatraObjectSelection = talsatraObjectService.select(COMBINED_FILTER, selector);
		TalsatraObjectSelectionResult talsatraObjectSelectionResult = talsatraObjectSelection.getAll(ObjectPropertyName.NAME);
		return (Dictionary[]) talsatraObjectSelectionResult.getResultPage().getResults();
	}
}
